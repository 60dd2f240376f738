// Stand-in for the Samsung Accessory file transfer SDK's SAft: the file transfer framework on this
// phone. It is installed and supported, so initialize succeeds.
package com.samsung.android.sdk.accessoryfiletransfer;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SAft {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null)
            throw new IllegalArgumentException("context is null");
    }
}
