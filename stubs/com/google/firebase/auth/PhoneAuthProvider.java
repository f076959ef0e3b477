// Stand-in for Firebase phone sign-in (not served here): logs the SMS code instead of sending it.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.firebase.FirebaseException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    static final Map<String, String[]> requests = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String code) {
        return new PhoneAuthCredential(verificationId, code);
    }

    public void verifyPhoneNumber(String phone, long timeout, TimeUnit unit, Activity activity, OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phone, timeout, unit, activity, callbacks, null);
    }

    /**
     * Timeout, unit, activity and resend token are ignored, and no code is auto-retrieved, so
     * onVerificationCompleted and onVerificationFailed are never called, even for a malformed
     * number.
     */
    public void verifyPhoneNumber(String phone, long timeout, TimeUnit unit, Activity activity, OnVerificationStateChangedCallbacks callbacks, ForceResendingToken token) {
        String id = UUID.randomUUID().toString();
        String code = String.format("%06d", new SecureRandom().nextInt(1000000));
        synchronized (requests) {
            requests.put(id, new String[] {phone, code});
        }
        Log.i("PhoneAuthProvider", "SMS to " + phone + ": " + code);
        new Handler(Looper.getMainLooper()).post(() -> callbacks.onCodeSent(id, new ForceResendingToken()));
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }
}
