package app.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import app.server.ReplacementServer;

/**
 * What the account tests share: the replacement server on a free port of this machine, which the
 * app's server setting is pointed at, and the user's steps through the screens.
 */
final class AccountScreens {
    private AccountScreens() {
    }

    private static final String DEFAULT_SERVER = RemoteApi.serverUrl;

    /** Stops the server and points the app back at its default address, for the tests after. */
    static void stopServer(ReplacementServer server) {
        server.stop();
        RemoteApi.serverUrl = DEFAULT_SERVER;
    }

    /** Starts the replacement server on a free port of 127.0.0.1 and points the app at it. */
    static ReplacementServer startServer() throws IOException {
        ReplacementServer server = new ReplacementServer();
        server.start(0);
        RemoteApi.serverUrl = "http://127.0.0.1:" + server.getPort() + "/";
        return server;
    }

    /** Mounts the shared storage, as a phone has it, where the app keeps its files. */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSingleton.getInstance().checkStorage();
    }

    /** Posts JSON to the server as another client would (an account made elsewhere). */
    static void post(String path, JSONObject body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(RemoteApi.serverUrl + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        connection.getResponseCode();
        connection.disconnect();
    }

    /** Runs the main thread until the condition holds (the server's answers come on other threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main thread a while, for answers that change nothing that can be waited for. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps a view and opens the screen that it asked for (a navigator drops a second tap within 0.5 s). */
    static Activity open(Activity from, View view) throws Exception {
        Thread.sleep(510);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return AppStart.next(from);
    }

    /** Chooses an entry of a screen's options menu and opens the screen that it asked for. */
    static Activity openMenu(Activity from, String title) throws Exception {
        Thread.sleep(510);
        Menu menu = AppStart.optionsMenu(from);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return AppStart.next(from);
    }

    /** The row of a settings list whose item passes the test, laid out as on a tall screen. */
    static View row(Activity screen, Predicate<ListItem> which) {
        RecyclerView list = screen.findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        ItemListAdapter presenter = (ItemListAdapter) ((BaseActivity<?>) screen).presenter;
        for (int i = 0; i < presenter.items.size(); i++) {
            if (which.test(presenter.items.get(i))) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The row of a setting of a settings list, by its key. */
    static View settingRow(Activity screen, String key) {
        return row(screen, item -> item instanceof ChoiceItem && key.equals(((ChoiceItem) item).setting.getId())
                || item instanceof CheckboxSetting && key.equals(((CheckboxSetting) item).preference.getId()));
    }
}
