/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth.FirebaseAuth, firebase-auth, not
 * served here). The Firebase sign-in service cannot be reached from these machines, so
 * signInWithCredential signs in locally: the user is made from the Google id token in the
 * credential, whose "sub" claim becomes the user's uid. The token's payload is read without a
 * signature check, as a stand-in may. The signed-in user is kept for this process until signOut.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String uid = subjectOf(credential.idToken);
        if (uid == null) {
            return Tasks.forException(new FirebaseException("The credential carries no Google id token with a subject"));
        }
        FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public String getUid() {
        return currentUser == null ? null : currentUser.getUid();
    }

    public void signOut() {
        currentUser = null;
    }

    // The "sub" claim of a JWT's payload (its second, base64url-encoded part), or null when the
    // token is missing or not a JWT.
    private static String subjectOf(String idToken) {
        if (idToken == null) {
            return null;
        }
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return claims.optString("sub", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }
}
