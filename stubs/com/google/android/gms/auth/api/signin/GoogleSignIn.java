// Stand-in for Google Sign-In (Google Play services), which needs Google's servers: the sign-in
// screen belongs to the host, which keeps the signed-in account in the app's "google_sign_in"
// preferences and answers the sign-in intent with the same as result extras.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {

    static final String PREFS = "google_sign_in";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        return id == null ? null : new GoogleSignInAccount(id, prefs.getString("idToken", null));
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data == null ? null : data.getStringExtra("id");
        if (id == null) {
            return new Task<GoogleSignInAccount>(null, new ApiException("no signed-in account"));
        }
        return new Task<GoogleSignInAccount>(new GoogleSignInAccount(id, data.getStringExtra("idToken")), null);
    }
}
