// Stand-in for Firebase Auth (not served here): checks codes issued by PhoneAuthProvider.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private volatile FirebaseUser currentUser;

    /**
     * Needs no FirebaseApp here; the real getInstance fails when none is initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The real method takes any AuthCredential; this one takes only phone credentials.
     */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String[] request;
        synchronized (PhoneAuthProvider.requests) {
            request = PhoneAuthProvider.requests.get(credential.verificationId);
        }
        boolean valid = request != null && request[1].equals(credential.code);
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (valid) {
                currentUser = new FirebaseUser(request[0]);
                source.setResult(new AuthResult());
            } else {
                source.setException(new FirebaseAuthInvalidCredentialsException("The verification code is invalid."));
            }
        });
        return source.getTask();
    }
}
