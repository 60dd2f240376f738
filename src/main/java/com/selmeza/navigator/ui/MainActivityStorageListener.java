/*
 * Dialog click listener that requests external storage write permission alone for MainActivity,
 * tagging the request with the code stored at construction.
 */
package com.selmeza.navigator.ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class MainActivityStorageListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final int requestCode;

    MainActivityStorageListener(MainActivity activity, int requestCode)
    {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // The request goes out for any button, since which is not checked.
        ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
    }
}
