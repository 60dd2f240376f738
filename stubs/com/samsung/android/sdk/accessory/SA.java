// Stand-in for the Samsung Accessory SDK's SA: the accessory framework on this phone. It is
// installed and supported, so initialize succeeds, and the accessory feature is enabled.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** The accessory (watch link) feature. */
    public static final int DEVICE_ACCESSORY = 1;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null)
            throw new IllegalArgumentException("context is null");
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_ACCESSORY;
    }
}
