// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignIn), which no
// registry serves. There is no Google account service here: the sign-in intent asks for one local
// account (system property "gms.signin.account", else "user@localhost"); when the sign-in screen
// answers with that intent (in a test: the activity result), the account is signed in with the
// scopes asked for, and stays the last signed-in account of the process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static final String EXTRA_SCOPES = "scopes";
    static final String EXTRA_EMAIL = "email";

    private static GoogleSignInAccount lastSignedIn;

    private GoogleSignIn() {
    }

    static String standInAccountEmail() {
        return System.getProperty("gms.signin.account", "user@localhost");
    }

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    /** Forgets the last signed-in account (GoogleSignInClient.signOut). */
    static synchronized void signOut() {
        lastSignedIn = null;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new IllegalStateException("Sign-in was not completed"));
        }
        Set<Scope> scopes = new HashSet<>();
        ArrayList<String> uris = data.getStringArrayListExtra(EXTRA_SCOPES);
        if (uris != null) {
            for (String uri : uris) {
                scopes.add(new Scope(uri));
            }
        }
        GoogleSignInAccount account = new GoogleSignInAccount(email, scopes);
        synchronized (GoogleSignIn.class) {
            lastSignedIn = account;
        }
        return Tasks.forResult(account);
    }
}
