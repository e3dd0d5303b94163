package app.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.android.internal.view.menu.MenuBuilder;
import com.valrinia.pro.R;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Steps of the device tests, done the way a user does them: from the main screen into the
 * settings list, its rows, the add-device screen and back.
 */
final class DeviceScreens {
    private DeviceScreens() {
    }

    /** The settings list, opened from the main screen's menu (the phone's storage is mounted). */
    static Activity openSettings() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity main = AppStart.launch();
        Menu menu = AppStart.optionsMenu(main);
        ((MenuBuilder) menu).performItemAction(menu.getItem(0), 0);
        return AppStart.next(main);
    }

    /** The row at that position of the screen's list, laid out on screen. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.list);
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static int position(ItemListAdapter page, Class<?> type, int skip) {
        for (int i = 0; i < page.items.size(); i++) {
            if (type.isInstance(page.items.get(i)) && skip-- == 0) {
                return i;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row and opens the screen it asks for (the navigator takes one launch a half second). */
    static Activity launch(Activity from, int position) throws Exception {
        Thread.sleep(510);
        tap(row(from, position));
        return AppStart.next(from);
    }

    static <P> P presenter(Activity activity) {
        @SuppressWarnings("unchecked")
        P presenter = (P) ((BaseActivity) activity).presenter;
        return presenter;
    }

    /** Opens the add-device screen of a category row (1 GPS, 2 OBD-II, 3 cameras, 4 other devices). */
    static Activity openAdd(Activity settings, int category) throws Exception {
        return launch(settings, position(presenter(settings), CategoryItem.class, category - 1));
    }

    /** Taps the model's row in the add-device screen's first step. */
    static DeviceSettingsPresenter pickModel(Activity add, int model) {
        DeviceSettingsPresenter presenter = presenter(add);
        tap(row(add, presenter.modelCodes.indexOf(model)));
        return presenter;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished add-device screen's result back to the settings list, as Android does. */
    static void returnResult(Activity settings, Activity add) {
        shadowOf(settings).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds a Wi-Fi OBD-II adapter (model 204) at 127.0.0.1 and the port, through the add-device screen. */
    static void addWifiObdAdapter(Activity settings, int port) throws Exception {
        Activity add = openAdd(settings, 2);
        pickModel(add, 204);
        type(add, R.id.ip_address_edit, "127.0.0.1");
        type(add, R.id.port_edit, Integer.toString(port));
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);
    }

    /**
     * Adds a data logger (model 404) over Wi-Fi at 127.0.0.1 and the port, speaking the protocol of
     * that button, through the add-device screen.
     */
    static void addWifiLogger(Activity settings, int port, int protocol) throws Exception {
        Activity add = openAdd(settings, 4);
        DeviceSettingsPresenter presenter = pickModel(add, 404);
        tap(row(add, presenter.connectionTypeCodes.indexOf(3)));
        type(add, R.id.ip_address_edit, "127.0.0.1");
        type(add, R.id.port_edit, Integer.toString(port));
        tap(add.findViewById(protocol));
        tap(add.findViewById(R.id.ok));
        returnResult(settings, add);
        // a second position source: the list asks to turn the phone's GPS off, and the user agrees
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL));
    }
}
