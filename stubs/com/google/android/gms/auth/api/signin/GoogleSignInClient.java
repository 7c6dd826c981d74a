/*
 * Stand-in for Google Sign-In's client (com.google.android.gms.auth.api.signin.GoogleSignInClient,
 * play-services-auth). The sign-in screen belongs to Google Play services, which is not on these
 * machines: getSignInIntent() asks for that screen by its action, "com.google.android.gms.auth.GOOGLE_SIGN_IN",
 * and carries what the app asked for ("google_sign_in_server_client_id": the OAuth client the id
 * token is for; "google_sign_in_scopes": the scopes, a String[]). The result goes back through
 * GoogleSignIn.getSignedInAccountFromIntent (see there for the result extras).
 * The options are the real GoogleSignInOptions of play-services-base.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;

public class GoogleSignInClient {
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : options.getScopes()) {
            scopes.add(scope.getScopeUri());
        }
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("google_sign_in_server_client_id", options.getServerClientId())
                .putExtra("google_sign_in_scopes", scopes.toArray(new String[0]));
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }

    // Revoking the app's grant also forgets the account; there is no grant kept beyond it here.
    public Task<Void> revokeAccess() {
        GoogleSignIn.lastSignedInAccount = null;
        return Tasks.forResult(null);
    }
}
