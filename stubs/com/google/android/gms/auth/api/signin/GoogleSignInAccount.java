/*
 * Stand-in for Google Sign-In's account (com.google.android.gms.auth.api.signin.GoogleSignInAccount).
 * play-services-base ships a class of this name, but its public API cannot make an account that
 * carries an id and an id token: only Play services' own sign-in can. This one is made by
 * GoogleSignIn.getSignedInAccountFromIntent from the sign-in result the host hands back, and
 * takes the place of that class in the build (the compiled stand-in overwrites the unpacked one).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return idToken;
    }

    // The device account of this Google account ("com.google" is the account type Google
    // accounts have on Android), as Drive's GoogleAccountCredential wants it.
    public Account getAccount() {
        return email == null ? null : new Account(email, "com.google");
    }
}
