// Stand-in for Firebase Auth (not served here): wrong verification code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
    /**
     * The real exception also takes an error code and extends FirebaseAuthException.
     */
    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
