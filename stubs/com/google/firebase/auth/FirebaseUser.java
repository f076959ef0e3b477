// Stand-in for Firebase Auth (not served here): the signed-in phone number.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final String phoneNumber;

    FirebaseUser(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        TaskCompletionSource<GetTokenResult> source = new TaskCompletionSource<>();
        // Not a signed JWT, just the phone number with a prefix; forceRefresh is ignored.
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(new GetTokenResult("phone:" + phoneNumber)));
        return source.getTask();
    }
}
