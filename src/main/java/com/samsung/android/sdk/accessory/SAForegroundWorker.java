/*
 * Runs as a WorkManager job that passes its input data and context to
 * SAForegroundHandler.handleWorkData on a background thread.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SAForegroundWorker extends Worker {
    private Context context;
    private static final String TAG = new StringBuilder("[SA_SDK]").append("SAForegroundWorker").toString();



    public SAForegroundWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        // Kept so doWork can pass the same context on to the handler.
        this.context = context;
    }

    @Override
    public Result doWork() {
        Log.i(TAG,"Start worker....");
        SAForegroundHandler.handleWorkData(context, getInputData());
        Log.i(TAG,"End worker....");
        // Reported whenever handleWorkData returns, so WorkManager never schedules a retry for
        // this work.
        return Result.success();
    }
}
