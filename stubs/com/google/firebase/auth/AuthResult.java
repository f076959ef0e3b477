// Stand-in for Firebase Auth (not served here): result of a sign-in.
package com.google.firebase.auth;

/**
 * Carries no user, unlike the real result's getUser.
 */
public class AuthResult {
}
