/*
 * Stand-in for Google Sign-In's entry point (com.google.android.gms.auth.api.signin.GoogleSignIn,
 * play-services-auth), which needs Google Play services on the device. Those are not on these
 * machines, so the sign-in screen is the host's part: GoogleSignInClient.getSignInIntent() asks
 * for a screen the app does not own, and whoever plays that screen (the run or a test) hands the
 * signed-in account back in the result Intent, with these String extras:
 *   "google_sign_in_email"        the account's e-mail address (required: no e-mail, no account)
 *   "google_sign_in_id"           the account's Google id (the id token's "sub")
 *   "google_sign_in_id_token"     the OpenID id token (a JWT) asked for with requestIdToken
 * The last account handed back is kept for this process until signOut or revokeAccess.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final String EXTRA_EMAIL = "google_sign_in_email";
    static final String EXTRA_ID = "google_sign_in_id";
    static final String EXTRA_ID_TOKEN = "google_sign_in_id_token";

    // The account of the last sign-in result, as Play services would remember it for the app.
    static GoogleSignInAccount lastSignedInAccount;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "The sign-in result carries no account")));
        }
        GoogleSignInAccount account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), email,
                data.getStringExtra(EXTRA_ID_TOKEN));
        lastSignedInAccount = account;
        return Tasks.forResult(account);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedInAccount;
    }
}
