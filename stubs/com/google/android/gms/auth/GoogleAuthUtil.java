/*
 * Stand-in for Google Play services' token source (com.google.android.gms.auth.GoogleAuthUtil,
 * play-services-auth-base), as far as Drive's GoogleAccountCredential (google-api-client-android)
 * calls it: getToken(Context, String, String) and clearToken(Context, String). Play services is
 * not on these machines, so the tokens come from the device's own account store, Android's
 * AccountManager, where the host keeps the Google accounts (type "com.google") and their OAuth
 * tokens: the run or a test that signs an account in puts its access token there with
 * AccountManager.setAuthToken(account, tokenType, token), the token type being the scope string
 * GoogleAccountCredential asks for (its getScope(): "oauth2:" and the scopes, e.g.
 * "oauth2: https://www.googleapis.com/auth/drive.readonly" for the Drive read-only scope).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        String token;
        try {
            token = AccountManager.get(context)
                    .blockingGetAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, true);
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new GoogleAuthException("The account store gave no token", e);
        }
        if (token == null) {
            throw new GoogleAuthException("No token for " + scope + " is held for this account");
        }
        return token;
    }

    // Called when the server refused the token, so the next getToken does not hand it out again.
    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
