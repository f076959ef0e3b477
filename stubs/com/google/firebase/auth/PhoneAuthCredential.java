// Stand-in for Firebase Auth (not served here): a verification id and the typed code.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    final String code;

    PhoneAuthCredential(String verificationId, String code) {
        this.verificationId = verificationId;
        this.code = code;
    }
}
