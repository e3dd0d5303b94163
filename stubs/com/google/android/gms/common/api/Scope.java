// Stand-in for Google Play services (com.google.android.gms.common.api.Scope): an OAuth scope,
// known by its URI. Used by the sign-in and Drive stand-ins.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return this.scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && ((Scope) o).scopeUri.equals(this.scopeUri);
    }

    @Override
    public int hashCode() {
        return this.scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return this.scopeUri;
    }
}
