// Stand-in for Google Sign-In (com.google.android.gms.auth.api.signin.GoogleSignInAccount), which
// no registry serves: the account that the stand-in sign-in gives back, with the scopes granted.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String email, Set<Scope> grantedScopes) {
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new HashSet<>(grantedScopes));
    }

    public String getEmail() {
        return this.email;
    }

    public Set<Scope> getGrantedScopes() {
        return this.grantedScopes;
    }
}
