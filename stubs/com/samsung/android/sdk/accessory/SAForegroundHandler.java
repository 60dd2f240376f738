// Stand-in for the Samsung Accessory SDK's SAForegroundHandler: the first commit's
// SAForegroundWorker hands it its work data, and it starts the agent service named there (key
// "agent", the agent's class name) in the foreground, as the framework does for an agent
// that a watch asks for while it is not running.
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.work.Data;

final class SAForegroundHandler {
    static final String AGENT = "agent";

    private SAForegroundHandler() {
    }

    static void handleWorkData(Context context, Data data) {
        String agent = data.getString(AGENT);
        if (agent != null)
            ContextCompat.startForegroundService(context, new Intent().setClassName(context, agent));
    }
}
