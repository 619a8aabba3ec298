/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here: just the members the app calls.
 * No ad is ever loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing, unlike the SDK, which initializes.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
