/*
 * Wraps the support-library permission calls behind one lazily created shared instance. Callers
 * check one or several permissions against a Context, or ask an Activity to request them. Every
 * request carries PERMISSIONS_REQUEST, so one result callback receives the answer to every
 * request.
 */
package com.dranezo.camo.wallpapers.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    // Request code handled by MainActivity.onRequestPermissionsResult.
    public static final int PERMISSIONS_REQUEST = 0;

    private static PermissionManager mInstance;

    /**
     * Synchronized so that two threads making the first call together still end up with a single
     * instance.
     */
    public static synchronized PermissionManager getInstance() {
        if (mInstance == null) {
            mInstance = new PermissionManager();
        }

        return mInstance;
    }

    public boolean isPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Method checks whether all the permissions are granted.
    public boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array passes the loop and yields
        // true.
        for (String permission : permissions) {
            if (!isPermissionGranted(context, permission)) {
                return false;
            }
        }

        return true;
    }

    public void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST);
    }
}
