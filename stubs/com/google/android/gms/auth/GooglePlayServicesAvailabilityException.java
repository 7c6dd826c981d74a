/*
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException
 * (play-services-auth-base, not on the class path): a token failure because Google Play services
 * is missing or out of date. Drive's GoogleAccountCredential catches it and reads its status
 * code (GooglePlayServicesAvailabilityIOException.getConnectionStatusCode()).
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
