// Stand-in for Firebase (not served here): base Firebase error.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
