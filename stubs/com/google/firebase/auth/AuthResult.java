/*
 * Stand-in for com.google.firebase.auth.AuthResult (firebase-auth, not served here): the result
 * of FirebaseAuth.signInWithCredential.
 */
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
