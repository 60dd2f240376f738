/*
 * A dialog listener that asks MainActivity's user for both fine location and external storage
 * write in a single request. The request carries the request code saved at construction.
 */
package com.selmeza.navigator.ui;

import android.Manifest;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

class MainActivityLocationStorageListener3 implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final int requestCode;

    MainActivityLocationStorageListener3(MainActivity activity, int requestCode)
    {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Whatever button was pressed, the request is made, and the permission results follow this
        // array's order.
        ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
    }
}
