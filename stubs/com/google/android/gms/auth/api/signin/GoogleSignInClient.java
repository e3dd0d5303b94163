// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInClient), which
// no registry serves: makes the sign-in intent; see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;

public final class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The request to the sign-in screen, carrying the scopes asked for and the account that the
     * stand-in signs in with. The screen answers with the same intent when the user agrees.
     */
    /** Signs the account out: no account is the last signed-in one any more. */
    public com.google.android.gms.tasks.Task<Void> signOut() {
        GoogleSignIn.signOut();
        return com.google.android.gms.tasks.Tasks.forResult(null);
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        intent.setPackage(this.context.getPackageName());
        ArrayList<String> uris = new ArrayList<>();
        for (Scope scope : this.options.getScopes()) {
            uris.add(scope.getScopeUri());
        }
        intent.putStringArrayListExtra(GoogleSignIn.EXTRA_SCOPES, uris);
        intent.putExtra(GoogleSignIn.EXTRA_EMAIL, GoogleSignIn.standInAccountEmail());
        return intent;
    }
}
