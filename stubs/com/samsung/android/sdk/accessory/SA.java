// Stand-in for the Samsung Accessory SDK's SA: the accessory framework on this phone. It is
// installed and supported, so initialize succeeds unless a test has set it to report otherwise
// (SAWatch.setUnsupported), and the accessory feature is enabled.
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    /** The accessory (watch link) feature. */
    public static final int DEVICE_ACCESSORY = 1;

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null)
            throw new IllegalArgumentException("context is null");
        int type = SAWatch.unsupportedType();
        if (type >= 0)
            throw new SsdkUnsupportedException("Accessory framework unsupported, type " + type, type);
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_ACCESSORY;
    }
}
