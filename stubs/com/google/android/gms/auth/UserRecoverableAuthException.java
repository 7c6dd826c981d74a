/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException (play-services-auth-base,
 * not on the class path): a token failure the user can mend through the screen its Intent opens.
 * Drive's GoogleAccountCredential catches it and hands the Intent on
 * (UserRecoverableAuthIOException.getIntent()).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
