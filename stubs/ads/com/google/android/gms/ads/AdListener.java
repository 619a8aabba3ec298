/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: just the members the app calls.
 * No ad is ever loaded.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
