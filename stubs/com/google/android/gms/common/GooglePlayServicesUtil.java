/*
 * Stand-in for the Play services client's availability check, which cannot be had here.
 * isGooglePlayServicesAvailable(Context) always reports services available (0),
 * isUserRecoverableError(int) tells whether an error code is one the user could fix, and
 * getErrorDialog(int, Activity, int) gives a plain dialog saying Play services are needed.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Availability result: 0 means success; this stand-in always reports available. */
    public static int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }

    /** Recoverable errors: missing (1), update required (2), disabled (3), invalid (9). */
    public static boolean isUserRecoverableError(int resultCode) {
        return resultCode == 1 || resultCode == 2 || resultCode == 3 || resultCode == 9;
    }

    /**
     * A plain dialog telling the user that Play services are needed. The dialog starts no
     * resolution activity, so requestCode is not used.
     */
    public static Dialog getErrorDialog(int resultCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services are needed to run this app (error " + resultCode + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
