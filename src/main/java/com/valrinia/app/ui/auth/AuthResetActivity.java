/*
 * Runs the password-reset screen: the form is filled from saved state, the launching intent or the
 * stored account email, and the reset button's listener hands control to the static requestReset.
 * requestReset sets loading, sends the email to "auth/reset-password" and delivers the response to
 * a ResetPasswordCallback on the main-thread scheduler. The static setMessage, clearLoading and
 * refresh let code outside the class change the screen state and redraw it. The message and
 * loading fields decide what updateViews shows, and onStop cancels any request still pending.
 */
package com.valrinia.app.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valrinia.pro.R;

import java.util.Locale;

import core.ApiClient;
import app.core.AppComponents;
import core.AuthApi;
import core.CallbackSubscriber;
import core.EventStream;
import core.ObserveOnOperator;
import core.OperatorSource;
import core.RequestHandle;
import core.ResetClickListener;
import core.ResetPasswordCallback;
import core.SchedulerProvider;
import core.ScreenTracker;
import core.TaskScheduler;

/**
 * Holds the status message, the input and layout views, the loading flag and the handle of the
 * running reset request.
 */
public class AuthResetActivity extends SherlockFragmentActivity {
    private String message;
    private EditText emailEdit;
    private TextView messageView;
    private View progressLayout;
    private View resetLayout;
    private View resetButton;

    private boolean loading;

    private RequestHandle resetRequest;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_authreset);

        progressLayout = findViewById(R.id.progress_layout);
        resetLayout = findViewById(R.id.reset_layout);
        emailEdit = (EditText) findViewById(R.id.reset_email_edit);
        resetButton = findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new ResetClickListener(this));
        messageView = (TextView) findViewById(R.id.message);

        // After a restart the saved message and typed email win. On a fresh start an extra
        // "resetEmail" from the intent is used before the account's email; if neither exists the
        // field stays as the layout left it.
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("stateMessage");
            emailEdit.setText(savedInstanceState.getString("resetEmail"));
        } else {
            if (getIntent().getExtras().containsKey("resetEmail")) {
                emailEdit.setText(getIntent().getExtras().getString("resetEmail"));
            } else if (AppComponents.getInstance().account.email != null) {
                emailEdit.setText(AppComponents.getInstance().account.email);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        updateViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        ScreenTracker screenTracker = AppComponents.getInstance().screenTracker;
        // Builds the 14-character screen name one byte at a time from lookupBytes and reports it
        // to the screen tracker. Each next byte is the previous value minus the next table entry
        // minus 2, and the loop returns once all 14 are written.
        int pos = 0;
        byte[] data = lookupBytes;
        int value = 0 + 82;
        int index = -1 + 4;
        byte[] bytes = new byte[14];
        if (data == null) {
            value = 3 + -14 - 2;
        }

        // Decode the obfuscated name byte by byte
        while (true) {
            index++;
            bytes[pos++] = (byte) value;
            if (pos == 14) {
                screenTracker.trackScreen(new String(bytes, 0).intern());
                return;
            }
            value = value + -data[index] - 2;
        }
    }

    private static final byte[] lookupBytes = {63, -43, 7, -14, -21, -16, 12, -17, 82, -82, 13, -20, -2, -6, 6, -5, 12};

    private static int seed = 231;

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling the pending request and clearing loading means that when the screen returns,
        // onStart shows the form again instead of a spinner waiting for a result that will not
        // come.
        if (resetRequest != null) {
            resetRequest.cancel();
            loading = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the two keys that onCreate reads back when the activity is recreated.
        outState.putString("resetEmail", emailEdit.getText().toString());
        outState.putString("stateMessage", message);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Exactly one of the progress and form layouts is visible, chosen by loading; the message view
     * shows only when message is non-null. Invalidating the options menu lets it be rebuilt for
     * the new state.
     */
    private void updateViews() {
        progressLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
        resetLayout.setVisibility(!loading ? View.VISIBLE : View.GONE);
        messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
        messageView.setText(message);

        supportInvalidateOptionsMenu();
    }

    /**
     * Only stores the text and does not redraw; a later refresh call makes it visible.
     */
    public static String setMessage(AuthResetActivity activity, String message) {
        activity.message = message;
        return message;
    }

    public static void requestReset(AuthResetActivity activity) {
        // Shows the progress layout before the request starts, so the form cannot be submitted
        // twice while waiting.
        activity.loading = true;
        activity.updateViews();

        ApiClient web = AppComponents.getInstance().apiClient;
        String email = activity.emailEdit.getText().toString();
        AuthApi.ResetPasswordRequest request = new AuthApi.ResetPasswordRequest();
        // The request carries the device's default language code together with the typed email.
        request.languageCode = Locale.getDefault().getLanguage();
        request.email = email;
        EventStream response = web.request(false, AuthApi.ResetPasswordResponse.class, "auth/reset-password", request);

        // Deliver the result on the scheduler from SchedulerProvider.mainThread()
        TaskScheduler scheduler = SchedulerProvider.mainThread();
        ObserveOnOperator operator = new ObserveOnOperator<>(scheduler);
        EventStream observed = new EventStream<>(new OperatorSource(response, operator));
        ResetPasswordCallback callback = new ResetPasswordCallback(activity);
        // The handle is kept so onStop can cancel the subscription.
        activity.resetRequest = observed.subscribe(new CallbackSubscriber(observed, callback));
    }

    /**
     * Clears the flag without redrawing and always returns false.
     */
    public static boolean clearLoading(AuthResetActivity activity) {
        activity.loading = false;
        return false;
    }

    public static void refresh(AuthResetActivity activity) {
        activity.updateViews();
    }

    /**
     * Starts this screen for a result with request code 1, and the passed email becomes the
     * preferred pre-filled value in onCreate.
     */
    public static void launch(AuthActivity activity, String email) {
        Intent intent = new Intent(activity, AuthResetActivity.class);
        intent.putExtra("resetEmail", email);
        activity.startActivityForResult(intent, 1);
    }
}
