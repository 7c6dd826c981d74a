/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException (play-services-auth-base, not on
 * the class path): the failure GoogleAuthUtil.getToken reports, which Drive's
 * GoogleAccountCredential catches and wraps in a GoogleAuthIOException.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }

    public GoogleAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
