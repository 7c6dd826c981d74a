/*
 * Stand-in for com.google.firebase.auth.GoogleAuthProvider (firebase-auth, not served here): turns
 * the tokens of a Google sign-in into a Firebase credential.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    // The local sign-in (see FirebaseAuth) reads the user from the id token alone.
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
