/*
 * Drives the sign-in and sign-up screen from a LoginScreen presenter that the activity builds
 * itself in createPresenter. onCreate looks up every view and attaches action and text-model
 * objects, each wrapping the presenter, so user input flows into it. Whenever showProgress is
 * called, the activity recomputes every visibility, the title, the messages and the help texts
 * from the presenter's busy, mode, loginEmailFlag, rememberRegisterEmail and message fields. It
 * then rebinds all handlers and rebuilds the options menu, which switches between login and
 * register, while the Up arrow finishes the activity.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Login and registration screen. All state lives in the LoginScreen presenter. This activity
 * mirrors that state into views in showProgress and sends clicks, text edits and the agree checkbox
 * back to it.
 */
public class AuthActivity extends BaseActivity implements LoginScreen.ProgressListener {
	/**
	 * Shown only while the presenter is busy, and the login and register layouts are hidden during
	 * that time, so at most one of the three is visible.
	 */
	private View progressLayout;
	private View loginLayout;
	private View registerLayout;

	/**
	 * Login has a Google variant and an email variant, each split into a top and a bottom part;
	 * showProgress picks the top part by Google availability alone and the bottom part by
	 * availability plus loginEmailFlag.
	 */
	private View loginEmailTopLayout;
	private View loginEmailBottomLayout;
	private View loginGoogleTopLayout;
	private View loginGoogleBottomLayout;

	private EditText loginEmailEdit;
	private EditText loginPasswordEdit;
	private TextView loginEmailHelp;
	private TextView loginGoogleHelp;
	private TextView loginEmailMessage;
	private TextView loginGoogleMessage;

	private View loginEmailButton;
	private View loginButton;
	private View loginForgotButton;
	private View loginGoogleAccountButton;

	/**
	 * Register parts form a Google group (top layout and button layout) and an email group (top,
	 * bottom and button layout); showProgress shows exactly one group.
	 */
	private View registerEmailTopLayout;
	private View registerGoogleTopLayout;
	private View registerEmailBottomLayout;
	private View registerEmailButtonLayout;
	private View registerGoogleButtonLayout;

	private EditText registerEmailEdit;
	private EditText registerPasswordEdit;
	private EditText registerScreenNameEdit;
	private TextView registerEmailHelp;
	private TextView registerGoogleHelp;
	private TextView registerMessage;
	private View registerEmailButton;
	private View registerGoogleButton;
	private View registerButton;
	private View registerGoogleAccountButton;

	private CheckBox registerAgreeCheckbox;

	/**
	 * Every lookup and listener below runs only when the presenter is non-null, and
	 * LoginScreen.class.cast throws ClassCastException if the presenter is some other type. If it
	 * is null the view fields stay null, and showProgress, which uses them without checks, must
	 * then never be called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		// The layout must be set before findViewById, otherwise every lookup returns null.
		setContentView(R.layout.activity_auth);

		if (LoginScreen.class.cast(presenter) != null) {
			progressLayout = findViewById(R.id.progress_layout);
			loginLayout = findViewById(R.id.login_layout);

			loginEmailTopLayout = findViewById(R.id.login_email_top_layout);
			loginGoogleTopLayout = findViewById(R.id.login_google_top_layout);
			loginEmailBottomLayout = findViewById(R.id.login_email_bottom_layout);
			loginGoogleBottomLayout = findViewById(R.id.login_google_bottom_layout);

			loginEmailEdit = (EditText)findViewById(R.id.login_email_edit);
			loginPasswordEdit = (EditText)findViewById(R.id.login_password_edit);
			loginEmailHelp = (TextView)findViewById(R.id.login_email_help);
			loginGoogleHelp = (TextView)findViewById(R.id.login_google_help);
			loginEmailMessage = (TextView)findViewById(R.id.login_email_message);
			loginGoogleMessage = (TextView)findViewById(R.id.login_google_message);

			loginButton = findViewById(R.id.login_button);
			loginEmailButton = findViewById(R.id.login_email_button);
			loginForgotButton = findViewById(R.id.login_forgot_button);
			loginGoogleAccountButton = findViewById(R.id.login_google_account_button);

			registerLayout = findViewById(R.id.register_layout);

			registerEmailTopLayout = findViewById(R.id.register_email_top_layout);
			registerGoogleTopLayout = findViewById(R.id.register_google_top_layout);
			registerEmailBottomLayout = findViewById(R.id.register_email_bottom_layout);
			registerEmailButtonLayout = findViewById(R.id.register_email_button_layout);
			registerGoogleButtonLayout = findViewById(R.id.register_google_button_layout);

			registerEmailEdit = (EditText)findViewById(R.id.register_email_edit);
			registerPasswordEdit = (EditText)findViewById(R.id.register_password_edit);
			registerScreenNameEdit = (EditText)findViewById(R.id.register_screen_name_edit);
			registerGoogleButton = findViewById(R.id.register_google_button);
			registerEmailHelp = (TextView)findViewById(R.id.register_email_help);
			registerGoogleHelp = (TextView)findViewById(R.id.register_google_help);
			registerMessage = (TextView)findViewById(R.id.register_message);

			registerEmailButton = findViewById(R.id.register_email_button);
			registerButton = findViewById(R.id.register_button);
			registerGoogleAccountButton = findViewById(R.id.register_google_account_button);

			registerAgreeCheckbox = (CheckBox)findViewById(R.id.register_agree_checkbox);
			// The format string receives a ready-made anchor whose href is
			// LoginScreen.getTermsUrl() and whose text is the terms-of-service string;
			// Html.fromHtml turns the result into styled text with a URL span.
			registerAgreeCheckbox.setText(Html.fromHtml(getString(R.string.auth_register_agree_checkbox, String.format("<a href=\"%s\">%s</a>", LoginScreen.getTermsUrl(), getString(R.string.auth_register_agree_checkbox_terms_of_service)))));
			// Without LinkMovementMethod the link would render, but taps on it would not reach the
			// span.
			registerAgreeCheckbox.setMovementMethod(LinkMovementMethod.getInstance());

			// Each button gets a ClickListenerAdapter around an action object that holds the
			// presenter.
			registerEmailButton.setOnClickListener(new ClickListenerAdapter(new RegisterEmailClickAction(LoginScreen.class.cast(presenter))));
			registerGoogleButton.setOnClickListener(new ClickListenerAdapter(new RegisterGoogleClickAction(LoginScreen.class.cast(presenter))));
			registerButton.setOnClickListener(new ClickListenerAdapter(new RegisterClickAction(LoginScreen.class.cast(presenter))));
			registerGoogleAccountButton.setOnClickListener(new ClickListenerAdapter(new RegisterGoogleAccountAction(LoginScreen.class.cast(presenter))));

			loginButton.setOnClickListener(new ClickListenerAdapter(new LoginClickAction(LoginScreen.class.cast(presenter))));
			loginEmailButton.setOnClickListener(new ClickListenerAdapter(new LoginEmailClickAction(LoginScreen.class.cast(presenter))));
			loginForgotButton.setOnClickListener(new ClickListenerAdapter(new ForgotPasswordAction(LoginScreen.class.cast(presenter))));
			loginGoogleAccountButton.setOnClickListener(new ClickListenerAdapter(new LoginGoogleAccountAction(LoginScreen.class.cast(presenter))));

			// Each text field gets its input type from its own model through
			// FieldBindings.inputTypeOf, then a TextSyncWatcher over that same model.
			// addTextChangedListener adds rather than replaces, so running this block twice on one
			// field would attach two watchers.
			LoginEmailTextWatcherModel loginEmailModel = new LoginEmailTextWatcherModel(LoginScreen.class.cast(presenter));
			loginEmailEdit.setInputType(FieldBindings.inputTypeOf(loginEmailModel.getInputType()));
			loginEmailEdit.addTextChangedListener(new TextSyncWatcher(loginEmailModel));

			LoginPasswordTextModel loginPasswordModel = new LoginPasswordTextModel(LoginScreen.class.cast(presenter));
			loginPasswordEdit.setInputType(FieldBindings.inputTypeOf(loginPasswordModel.getInputType()));
			loginPasswordEdit.addTextChangedListener(new TextSyncWatcher(loginPasswordModel));

			RegisterEmailTextModel registerEmailModel = new RegisterEmailTextModel(LoginScreen.class.cast(presenter));
			registerEmailEdit.setInputType(FieldBindings.inputTypeOf(registerEmailModel.getInputType()));
			registerEmailEdit.addTextChangedListener(new TextSyncWatcher(registerEmailModel));

			RegisterPasswordTextModel registerPasswordModel = new RegisterPasswordTextModel(LoginScreen.class.cast(presenter));
			registerPasswordEdit.setInputType(FieldBindings.inputTypeOf(registerPasswordModel.getInputType()));
			registerPasswordEdit.addTextChangedListener(new TextSyncWatcher(registerPasswordModel));

			RegisterScreenNameTextModel registerScreenNameModel = new RegisterScreenNameTextModel(LoginScreen.class.cast(presenter));
			registerScreenNameEdit.setInputType(FieldBindings.inputTypeOf(registerScreenNameModel.getInputType()));
			registerScreenNameEdit.addTextChangedListener(new TextSyncWatcher(registerScreenNameModel));

			// Checkbox changes reach the presenter through AgreeCheckedAction wrapped in
			// CheckedListenerAdapter.
			registerAgreeCheckbox.setOnCheckedChangeListener(new CheckedListenerAdapter(new AgreeCheckedAction(LoginScreen.class.cast(presenter))));
		}
	}

	/**
	 * Builds the presenter from the AppSingleton instance and the given tag, and passes this
	 * activity, which implements LoginScreen.ProgressListener, as the third argument.
	 */
	@Override
	public final EditorPage createPresenter(ViewTag tag) {
		return new LoginScreen(AppSingleton.getInstance(), tag, this);
	}

	/**
	 * With no presenter no menu is shown. Otherwise a login item and a register item, each
	 * carrying an action that wraps the presenter, go through PopupMenus.populateMenu. Because
	 * showProgress calls invalidateOptionsMenu, this method runs again after each update.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (LoginScreen.class.cast(presenter) == null) return false;

		List<PopupMenus.PopupMenuItem> items = new ArrayList<PopupMenus.PopupMenuItem>();

		items.add(new PopupMenus.PopupMenuItem(0, R.string.menu_login, null, true, true, false, new LoginMenuAction(LoginScreen.class.cast(presenter))));
		items.add(new PopupMenus.PopupMenuItem(0, R.string.menu_register, null, true, true, false, new RegisterMenuAction(LoginScreen.class.cast(presenter))));

		PopupMenus.populateMenu(this, menu, Integer.MAX_VALUE, items);

		return true;
	}

	/**
	 * The Up arrow enabled in onCreate arrives as android.R.id.home and closes the screen; every
	 * other id goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Recomputes the entire screen from the presenter's fields, so it serves any change, not only
	 * busy state. When animate is true, the soft keyboard is first hidden from the focused view;
	 * HIDE_NOT_ALWAYS leaves it up if it was shown with SHOW_FORCED.
	 */
	@Override
	public final void showProgress(boolean animate) {
		if (animate) {
			View view = getCurrentFocus();
			if (view != null){
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// Example: busy in Register mode shows only the progress layout; not busy in Register mode
		// shows only the register layout.
		progressLayout.setVisibility(LoginScreen.class.cast(presenter).busy ? View.VISIBLE : View.GONE);

		loginLayout.setVisibility(LoginScreen.class.cast(presenter).mode == LoginScreen.LoginMode.Login && !LoginScreen.class.cast(presenter).busy ? View.VISIBLE : View.GONE);
		registerLayout.setVisibility(LoginScreen.class.cast(presenter).mode == LoginScreen.LoginMode.Register && !LoginScreen.class.cast(presenter).busy ? View.VISIBLE : View.GONE);

		// The title comes from the presenter's prefs: Register mode uses one key, every other mode
		// the other, with an empty string as fallback.
		if (getActionBar() != null) {
			String title;
			switch (LoginScreen.class.cast(presenter).mode) {
			case Register:
				title = LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2901, "");
				break;
			default:
				title = LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2900, "");
				break;
			}
			getActionBar().setTitle(title);
		}

		// Tracing the four login parts: with Google available and loginEmailFlag false, both
		// Google parts show; with the flag true, the Google top and email bottom show; with Google
		// unavailable, only the two email parts show. So exactly one top and one bottom part are
		// visible.
		loginGoogleTopLayout.setVisibility(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() ? View.VISIBLE : View.GONE);
		loginGoogleBottomLayout.setVisibility(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).loginEmailFlag ? View.VISIBLE : View.GONE);
		loginEmailTopLayout.setVisibility(!LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() ? View.VISIBLE : View.GONE);
		loginEmailBottomLayout.setVisibility(!(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).loginEmailFlag) ? View.VISIBLE : View.GONE);

		// Register uses a single test, Google available and rememberRegisterEmail false. When it
		// holds, the Google top and button layouts show; otherwise the three email layouts show,
		// so the two groups never appear together.
		registerGoogleTopLayout.setVisibility(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).rememberRegisterEmail ? View.VISIBLE : View.GONE);
		registerGoogleButtonLayout.setVisibility(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).rememberRegisterEmail ? View.VISIBLE : View.GONE);
		registerEmailTopLayout.setVisibility(!(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).rememberRegisterEmail) ? View.VISIBLE : View.GONE);
		registerEmailBottomLayout.setVisibility(!(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).rememberRegisterEmail) ? View.VISIBLE : View.GONE);
		registerEmailButtonLayout.setVisibility(!(LoginScreen.class.cast(presenter).context.getAccountSettings().isGoogleAvailable() && !LoginScreen.class.cast(presenter).rememberRegisterEmail) ? View.VISIBLE : View.GONE);

		// The same message goes to all three message views; a null message hides them and leaves
		// them with empty text.
		loginEmailMessage.setVisibility(LoginScreen.class.cast(presenter).message != null ? View.VISIBLE : View.GONE);
		loginEmailMessage.setText(LoginScreen.class.cast(presenter).message);

		loginGoogleMessage.setVisibility(LoginScreen.class.cast(presenter).message != null ? View.VISIBLE : View.GONE);
		loginGoogleMessage.setText(LoginScreen.class.cast(presenter).message);

		registerMessage.setVisibility(LoginScreen.class.cast(presenter).message != null ? View.VISIBLE : View.GONE);
		registerMessage.setText(LoginScreen.class.cast(presenter).message);

		// Each help line is a format pattern from prefs filled with one shared prefs string;
		// String.format ignores unused arguments, so a pattern with no placeholder is shown
		// unchanged.
		loginGoogleHelp.setText(String.format(LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2906, ""), LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2, "")));
		loginEmailHelp.setText(String.format(LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2907, ""), LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2, "")));
		registerGoogleHelp.setText(String.format(LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2908, ""), LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2, "")));
		registerEmailHelp.setText(String.format(LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2909, ""), LoginScreen.class.cast(presenter).context.getPrefs().getString(10, 2, "")));

		// On every update the click actions, text models and checkbox are bound again with new
		// objects wrapping the current presenter. This happens before the menu is rebuilt.
		ViewBinder.bind(registerEmailButton, new RegisterEmailClickAction(LoginScreen.class.cast(presenter)));
		ViewBinder.bind(registerGoogleButton, new RegisterGoogleClickAction(LoginScreen.class.cast(presenter)));
		ViewBinder.bind(registerButton, new RegisterClickAction(LoginScreen.class.cast(presenter)));
		ViewBinder.bind(registerGoogleAccountButton, new RegisterGoogleAccountAction(LoginScreen.class.cast(presenter)));

		ViewBinder.bind(loginButton, new LoginClickAction(LoginScreen.class.cast(presenter)));
		ViewBinder.bind(loginEmailButton, new LoginEmailClickAction(LoginScreen.class.cast(presenter)));
		ViewBinder.bind(loginForgotButton, new ForgotPasswordAction(LoginScreen.class.cast(presenter)));
		ViewBinder.bind(loginGoogleAccountButton, new LoginGoogleAccountAction(LoginScreen.class.cast(presenter)));

		FieldBindings.bindEditText(loginEmailEdit, new LoginEmailTextWatcherModel(LoginScreen.class.cast(presenter)));
		FieldBindings.bindEditText(loginPasswordEdit, new LoginPasswordTextModel(LoginScreen.class.cast(presenter)));

		FieldBindings.bindEditText(registerEmailEdit, new RegisterEmailTextModel(LoginScreen.class.cast(presenter)));
		FieldBindings.bindEditText(registerPasswordEdit, new RegisterPasswordTextModel(LoginScreen.class.cast(presenter)));
		FieldBindings.bindEditText(registerScreenNameEdit, new RegisterScreenNameTextModel(LoginScreen.class.cast(presenter)));

		StreamReader.bindCheckBox(registerAgreeCheckbox, new AgreeCheckedAction(LoginScreen.class.cast(presenter)));

		// The options menu follows the mode and busy state, so it is rebuilt as well.
		invalidateOptionsMenu();
	}
}
