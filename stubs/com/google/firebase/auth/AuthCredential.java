/*
 * Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth, not served here): the
 * tokens of a sign-in provider, handed to FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
