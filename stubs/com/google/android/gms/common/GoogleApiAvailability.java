// Stand-in for Google Play services' GoogleApiAvailability: the services answer here, so there is
// never an error to resolve; getErrorDialog gives a plain dialog naming the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Returns null for SUCCESS, which needs no dialog; the request code is not used, as this plain
     * dialog offers no resolution.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS) {
            return null;
        }
        // Google Play services shows a dialog that can start a resolution such as installing or
        // updating the services; this stub shows only the error code with an OK button.
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
