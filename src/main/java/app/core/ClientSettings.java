/*
 * Holds the account, scopes, per-API scopes and naming options a client is configured with, built
 * either directly or through the nested Builder. The constructor fixes the base scope set and
 * precomputes its union with every per-API scope set, while getScopesFor computes that union for
 * one API on demand. The Builder collects an account, scopes and class names and always passes no
 * per-API scopes, so settings it builds start with an empty map.
 */
package app.core;

import android.accounts.Account;
import android.view.View;

import com.google.android.gms.common.api.Scope;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public final class ClientSettings {
    public final Map<Api<?>, ApiScopes> apiScopes;
    public final String realClassName;
    public final DefaultOptions languageOptions;
    private final Set<Scope> allScopes;
    private final int gravityFlags;
    private final View view;
    public final Account account;
    private final Set<Scope> scopes;
    private final String gaClientName;
    /**
     * Left null by the constructor and changed only through setSessionId.
     */
    public Integer sessionId;

    public ClientSettings(Account account, Set<Scope> scopes, Map<Api<?>, ApiScopes> apiScopes, int gravityFlags, View view, String realClassName, String gaClientName, DefaultOptions languageOptions) {
        this.account = account;
        // The passed set is wrapped, not copied, so later changes to it still show through
        // getScopes().
        this.scopes = scopes == null?Collections.emptySet():Collections.unmodifiableSet(scopes);
        this.apiScopes = apiScopes == null?Collections.emptyMap():apiScopes;
        this.view = null;
        this.gravityFlags = 0;
        this.realClassName = realClassName;
        this.gaClientName = gaClientName;
        this.languageOptions = languageOptions;
        HashSet allScopes = new HashSet(this.scopes);

        ApiScopes apiScope;
        // Each ApiScopes must hold a non-null scopes set, since addAll rejects null; the loop's
        // update clause does the adding after each element is fetched.
        for(Iterator iterator = this.apiScopes.values().iterator(); iterator.hasNext(); allScopes.addAll(apiScope.scopes)) {
            apiScope = (ApiScopes)iterator.next();
        }

        // A snapshot of base plus per-API scopes taken at construction; it does not follow later
        // changes to the base set.
        this.allScopes = Collections.unmodifiableSet(allScopes);
    }

    @Deprecated
    @Nullable
    public final String getAccountName() {
        return this.account != null?this.account.name:null;
    }

    @Nullable
    public final Account getAccount() {
        return this.account;
    }

    public final Set<Scope> getScopes() {
        return this.scopes;
    }

    public final Set<Scope> getAllScopes() {
        return this.allScopes;
    }

    public final Map<Api<?>, ApiScopes> getApiScopes() {
        return this.apiScopes;
    }

    @Nullable
    public final String getRealClassName() {
        return this.realClassName;
    }

    @Nullable
    public final String getGaClientName() {
        return this.gaClientName;
    }

    @Nullable
    public final DefaultOptions getLanguageOptions() {
        return this.languageOptions;
    }

    public final void setSessionId(Integer sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the shared base set when the API is unknown or adds no scopes, and a new mutable set
     * otherwise; for base {a} and API scopes {b}, the result is {a, b}.
     */
    public final Set<Scope> getScopesFor(Api<?> api) {
        ApiScopes apiScope = this.apiScopes.get(api);
        Set scopes;
        if(apiScope != null && !apiScope.scopes.isEmpty()) {
            scopes = new HashSet(this.scopes);
            scopes.addAll(apiScope.scopes);
            return scopes;
        } else {
            scopes = this.scopes;
            return scopes;
        }
    }

    public static final class Builder {
        private Account account;
        private ScopeSet<Scope> scopeBuilder;
        private String realClassName;
        private String gaClientName;
        private int gravityFlags = 0;
        private DefaultOptions languageOptions;

        public Builder() {
            // Settings built without another choice get DefaultOptions.DEFAULT.
            this.languageOptions = DefaultOptions.DEFAULT;
        }

        public final Builder setAccount(Account a) {
            this.account = a;
            return this;
        }

        /**
         * The set is created on first use; if this is never called, build() passes null and the
         * settings get an empty scope set.
         */
        public final Builder addScopes(Collection<Scope> scopes) {
            if (this.scopeBuilder == null) {
                this.scopeBuilder = new ScopeSet<>();
            }
            this.scopeBuilder.addAll(scopes);
            return this;
        }

        public final Builder setRealClassName(String realClassName) {
            this.realClassName = realClassName;
            return this;
        }

        public final Builder setGaClientName(String gaClientName) {
            this.gaClientName = gaClientName;
            return this;
        }

        /**
         * The builder's own scope set is handed over, so scopes added after build() also appear in
         * that settings object's getScopes(), though not in getAllScopes().
         */
        public final ClientSettings build() {
            return new ClientSettings(this.account, this.scopeBuilder, null, this.gravityFlags, null, this.realClassName, this.gaClientName, this.languageOptions);
        }
    }

    /**
     * Scopes requested for one API on top of the base set.
     */
    public static final class ApiScopes {
        public Set<Scope> scopes;
    }
}
