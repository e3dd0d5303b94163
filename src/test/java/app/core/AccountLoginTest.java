package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrinia.pro.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import app.server.ReplacementServer;

/** The account: register, log in and out, reset a password, from the settings list's account row. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    private ReplacementServer server;
    private Activity settings;

    @After
    public void stopServer() {
        AccountScreens.stopServer(server);
    }

    private static SharedPreferences account() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View accountRow() {
        return AccountScreens.row(settings, item -> item instanceof ChannelSwitchItem);
    }

    /** Opens the login screen as the user does: main menu, Settings, the account row. */
    private Activity loginScreen() throws Exception {
        server = AccountScreens.startServer();
        AccountScreens.mountStorage();
        settings = AccountScreens.openMenu(AppStart.launch(), "Settings");
        Activity auth = AccountScreens.open(settings, accountRow().findViewById(R.id.launch_button));
        assertTrue(auth instanceof AuthActivity);
        return auth;
    }

    private static void register(String email, String screenName, String password) throws Exception {
        AccountScreens.post("auth/register", new JSONObject().put("email", email).put("screenName", screenName).put("password", password));
    }

    @Test
    public void registerLogInAndLogOut() throws Exception {
        Activity auth = loginScreen();
        AccountScreens.openMenu(auth, "Register");
        type(auth, R.id.register_screen_name_edit, "Ann");
        type(auth, R.id.register_email_edit, "ann@example.org");
        type(auth, R.id.register_password_edit, "secret");
        // only with the terms agreed
        assertFalse(auth.findViewById(R.id.register_button).isEnabled());
        auth.findViewById(R.id.register_agree_checkbox).performClick();
        auth.findViewById(R.id.register_button).performClick();
        AccountScreens.waitFor(() -> auth.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        assertTrue(server.account.hasAccount("ann@example.org"));
        assertEquals("Account Ann registered", text(auth, R.id.login_email_message));
        assertEquals("ann@example.org", text(auth, R.id.login_email_edit));

        assertFalse(auth.findViewById(R.id.login_button).isEnabled());
        type(auth, R.id.login_password_edit, "secret");
        auth.findViewById(R.id.login_button).performClick();
        AccountScreens.waitFor(auth::isFinishing);
        assertEquals("Logged in as Ann", ShadowToast.getTextOfLatestToast());
        assertTrue(account().getBoolean("loggedIn", false));
        assertEquals("Ann", account().getString("screenName", null));

        // back on the settings list, the account row names the account; a tap logs out
        new Instrumentation().callActivityOnPause(settings);
        new Instrumentation().callActivityOnResume(settings);
        assertEquals("Ann", ((TextView) accountRow().findViewById(R.id.description_text)).getText().toString());
        accountRow().findViewById(R.id.launch_button).performClick();
        assertFalse(AppSingleton.getInstance().getAccountSettings().loggedIn);
        assertFalse(account().getBoolean("loggedIn", true));
        assertNull(account().getString("password", null));
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        Activity auth = loginScreen();
        register("bob@example.org", "Bob", "old");
        Activity reset = AccountScreens.open(auth, auth.findViewById(R.id.login_forgot_button));
        assertTrue(reset instanceof AuthResetActivity);
        // an empty address is refused
        assertFalse(reset.findViewById(R.id.reset_button).isEnabled());
        reset.findViewById(R.id.reset_button).performClick();
        AccountScreens.settle();
        assertTrue(server.account.getResets().isEmpty());

        type(reset, R.id.reset_email_edit, "bob@example.org");
        reset.findViewById(R.id.reset_button).performClick();
        AccountScreens.waitFor(reset::isFinishing);
        assertEquals(Collections.singletonList("bob@example.org"), server.account.getResets());

        // the server's answer goes back to the login screen
        shadowOf(auth).receiveResult(reset.getIntent(), shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        assertEquals("A link to set a new password was sent to bob@example.org", text(auth, R.id.login_email_message));
    }

    @Test
    public void theServersRefusalsAreShownAndChangeNothing() throws Exception {
        Activity auth = loginScreen();
        register("cy@example.org", "Cy", "right");
        type(auth, R.id.login_email_edit, "cy@example.org");
        type(auth, R.id.login_password_edit, "wrong");
        auth.findViewById(R.id.login_button).performClick();
        AccountScreens.waitFor(() -> auth.findViewById(R.id.login_email_message).getVisibility() == View.VISIBLE);
        assertEquals("Wrong e-mail address or password", text(auth, R.id.login_email_message));
        assertFalse(auth.isFinishing());
        assertFalse(AppSingleton.getInstance().getAccountSettings().loggedIn);

        AccountScreens.openMenu(auth, "Register");
        type(auth, R.id.register_screen_name_edit, "Cy2");
        type(auth, R.id.register_email_edit, "cy@example.org");
        type(auth, R.id.register_password_edit, "other");
        auth.findViewById(R.id.register_agree_checkbox).performClick();
        auth.findViewById(R.id.register_button).performClick();
        AccountScreens.waitFor(() -> text(auth, R.id.register_message).startsWith("An account"));
        assertEquals(View.VISIBLE, auth.findViewById(R.id.register_layout).getVisibility());

        AccountScreens.openMenu(auth, "Login");
        type(auth, R.id.login_email_edit, "nobody@example.org");
        Activity reset = AccountScreens.open(auth, auth.findViewById(R.id.login_forgot_button));
        reset.findViewById(R.id.reset_button).performClick();
        AccountScreens.waitFor(() -> reset.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals("No account for nobody@example.org", text(reset, R.id.message));
        assertFalse(reset.isFinishing());
    }

    @Test
    public void withoutTheServerTheLoginFailsAndTheAccountStaysOut() throws Exception {
        Activity auth = loginScreen();
        server.stop();
        type(auth, R.id.login_email_edit, "dan@example.org");
        type(auth, R.id.login_password_edit, "pw");
        auth.findViewById(R.id.login_button).performClick();
        AccountScreens.waitFor(() -> auth.findViewById(R.id.login_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.login_email_message).getVisibility());
        assertFalse(auth.isFinishing());
        assertFalse(account().getBoolean("loggedIn", false));
    }
}
