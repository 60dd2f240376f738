// Stand-in for Firebase Installations: there is no installation registered with a server here,
// so deleting it only logs and succeeds.
package com.google.firebase.installations;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseInstallations {

    private static final String TAG = "FirebaseInstallations";
    private static final FirebaseInstallations instance = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return instance;
    }

    public Task<Void> delete() {
        Log.i(TAG, "installation deleted");
        return Tasks.forResult(null);
    }
}
