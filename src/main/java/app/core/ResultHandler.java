package app.core;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.Task;

/**
 * The account, kept in the preference file "account", and the Google sign-in that the login and
 * registration screens start: the sign-in activity's result comes back through handleResult.
 */
public final class ResultHandler extends AccountSettings {
    /** Request code of the Google sign-in activity. */
    public static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    private final Context context;
    private final AppContext app;
    private final Prefs prefs;

    public ResultHandler(Context context, AppContext app) {
        this.context = context;
        this.app = app;
        this.prefs = app.createNamedStore("account");
        this.loggedIn = prefs.getBoolean("loggedIn", false);
        this.email = prefs.getString("email", null);
        this.password = prefs.getString("password", null);
        this.screenName = prefs.getString("screenName", null);
        this.authMethod = ConfigReader.readEnum(AuthMethod.class, prefs.getString("authMethod", null), AuthMethod.EmailPassword);
    }

    @Override
    public final void save() {
        final Prefs.PrefsEditor editor = prefs.edit();
        editor.putBoolean("loggedIn", loggedIn);
        editor.putString("email", email);
        editor.putString("password", password);
        editor.putString("screenName", screenName);
        editor.putString("authMethod", authMethod != null ? authMethod.toString() : null);
        editor.apply();
    }

    @Override
    public final void resetCache() {
        password = null;
    }

    @Override
    public final void startGoogleSignIn(HomeNavigator navigator) {
        final ViewTag tag = (ViewTag) navigator;
        final Intent intent = GoogleSignIn.getClient(tag.activity, GoogleSignInOptions.DEFAULT_SIGN_IN).getSignInIntent();
        tag.activity.startActivityForResult(intent, REQUEST_GOOGLE_SIGN_IN);
    }

    @Override
    public final void signOutGoogle() {
        GoogleSignIn.getClient(context, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
    }

    @Override
    public final boolean isGoogleAvailable() {
        return GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * The result of an activity that this class started, as the screen's result state: the Google
     * sign-in gives the account's "email". Null for other requests and for a sign-in that did not
     * complete.
     */
    public final KeyValueStore handleResult(int requestCode, Intent data) {
        if (requestCode != REQUEST_GOOGLE_SIGN_IN) {
            return null;
        }
        final Task<GoogleSignInAccount> signIn = GoogleSignIn.getSignedInAccountFromIntent(data);
        if (!signIn.isSuccessful() || signIn.getResult() == null) {
            return null;
        }
        final KeyValueStore state = app.createEmptyBundleHolder();
        state.putString("email", signIn.getResult().getEmail());
        return state;
    }
}
