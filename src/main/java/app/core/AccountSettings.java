package app.core;

/**
 * The user's account on the app's server: whether and how the user is logged in, kept across
 * starts by save(). Screens that show the account register in listeners and are told of each
 * change (ItemCallback).
 */
public abstract class AccountSettings {
    public enum AuthMethod {
        EmailPassword,
        Google
    }

    /** Told when the account changes. */
    public interface ListItem {
        void select();
    }

    public boolean loggedIn;
    public String email;
    /** Kept for logging in again; null for a Google login. */
    public String password;
    public String screenName;
    public AuthMethod authMethod;
    /** The e-mail address whose server session this run holds; null until a request logged in. */
    public String session;
    public final WeakList<ListItem> listeners = new WeakList<>();

    /** Keeps the account across starts. */
    public abstract void save();

    /** Drops what is kept only for logging in again. */
    public abstract void resetCache();

    /** Starts the Google sign-in; its result (request 9001) carries the account's "email". */
    public abstract void startGoogleSignIn(HomeNavigator navigator);

    public abstract void signOutGoogle();

    /** Whether Google sign-in can be offered on this device. */
    public abstract boolean isGoogleAvailable();
}
