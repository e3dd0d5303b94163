/*
 * Shows a form for editing a channel: a PID, source data and equation field, a live checkbox,
 * three channel spinners, a help button and solution output. onCreate looks up the views and, when
 * a presenter exists, wires each control to a handler made from the presenter's inner classes and
 * gives the three text fields a monospace small font. The presenter then calls updateViews, which
 * rebinds the controls to fresh handlers, shows or hides the error texts from presenter state, and
 * fills in the solution steps and error. Up and Back both ask presenter.confirmExit before
 * leaving.
 */
package app.core;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

public class ChannelEditorActivity extends
    BaseActivity<ChannelEditorPresenter> implements ChannelEditorPresenter.ChannelEditorView {

  /**
   * The error and hint views are kept as plain Views because updateViews only toggles their
   * visibility.
   */
  private View helpButton;
  private View pidErrorText;
  private View sourceDataErrorText;
  private View channelErrorText;
  private View pidInvalidText;

  private TextView solutionStepsText;
  private TextView solutionErrorText;

  private EditableTextView pidEdit;
  private EditableTextView sourceDataEdit;
  private EditableTextView equationEdit;

  private CheckBox sourceDataLiveCheckbox;

  private Spinner channelBaseSpinner;
  private Spinner channelPostfix1Spinner;
  private Spinner channelPostfix2Spinner;

  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);

    // getActionBar returns null when the window has no action bar, so the Up button is only
    // enabled when one exists.
    if (getActionBar() != null) {
      // Enable the Up button.
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    setContentView(R.layout.activity_channel_editor);

    helpButton = findViewById(R.id.help_button);
    solutionStepsText = (TextView) findViewById(R.id.solution_steps_text);
    solutionErrorText = (TextView) findViewById(R.id.solution_error_text);
    sourceDataEdit = (EditableTextView) findViewById(R.id.source_data_edit);
    sourceDataLiveCheckbox = (CheckBox) findViewById(R.id.source_data_live_checkbox);
    pidEdit = (EditableTextView) findViewById(R.id.pid_edit);
    equationEdit = (EditableTextView) findViewById(R.id.equation_edit);
    sourceDataErrorText = findViewById(R.id.source_data_error_text);
    pidErrorText = findViewById(R.id.pid_error_text);
    pidInvalidText = findViewById(R.id.pid_invalid_text);
    channelErrorText = findViewById(R.id.channel_error_text);
    channelBaseSpinner = (Spinner) findViewById(R.id.channel_base_spinner);
    channelPostfix1Spinner = (Spinner) findViewById(R.id.channel_postfix_1_spinner);
    channelPostfix2Spinner = (Spinner) findViewById(R.id.channel_postfix_2_spinner);

    // Without a presenter the controls stay unbound and the text fields keep their layout fonts.
    if (presenter != null) {
      helpButton.setOnClickListener(
          new ClickBinder.HandlerClickListener(presenter.new HelpClickHandler()));
      // Each field gets its own presenter handler, so edits to the PID, source data and equation
      // are reported separately.
      FieldBindings.bindEditor(pidEdit, presenter.new PidEditHandler());
      FieldBindings.bindEditor(sourceDataEdit, presenter.new SourceDataEditHandler());
      FieldBindings.bindEditor(equationEdit, presenter.new EquationEditHandler());
      sourceDataLiveCheckbox.setOnCheckedChangeListener(
          new CheckedListenerAdapter(presenter.new LiveCheckHandler()));
      SpinnerBinder.setupSpinner(this, channelBaseSpinner, presenter.new ChannelBaseSelectHandler(), R.layout.view_normal_spinner_item);
      SpinnerBinder.setupSpinner(this, channelPostfix1Spinner, presenter.new PostfixOneSelectHandler(), R.layout.view_normal_spinner_item);
      SpinnerBinder.setupSpinner(this, channelPostfix2Spinner, presenter.new PostfixTwoSelectHandler(), R.layout.view_normal_spinner_item);

      pidEdit.setTypeface(Typeface.MONOSPACE);
      // getDimension already returns pixels, so the size is passed as COMPLEX_UNIT_PX to keep it
      // from being scaled a second time.
      pidEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                          getResources().getDimension(R.dimen.form_small_field_text_size));
      sourceDataEdit.setTypeface(Typeface.MONOSPACE);
      sourceDataEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                 getResources().getDimension(R.dimen.form_small_field_text_size));
      equationEdit.setTypeface(Typeface.MONOSPACE);
      equationEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                               getResources().getDimension(R.dimen.form_small_field_text_size));
    }
  }

  @Override
  public final Presenter createPresenter(final ViewTag navigator) {
    // The presenter is built on the shared AppSingleton instance and gets this activity as its view.
    return new ChannelEditorPresenter(AppSingleton.getInstance(), navigator, this);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Returning false when there is no presenter means the save item is never added to the menu.
    if (presenter != null) {
      final List<PopupMenus.PopupMenuItem> items = new ArrayList<>();
      items.add(new PopupMenus.PopupMenuItem(R.drawable.ic_save_white_24dp, R.string.menu_save,
                                         null, true, true, false, presenter.new SaveMenuHandler()));
      PopupMenus.populateMenu(this, menu, 3, items);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home :
        // When confirmExit returns true the activity stays open, but the click is still consumed
        // by returning true.
        if (!presenter.confirmExit()) {
          finish();
        }
        return true;

      default :
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onBackPressed() {
    // Same check as the Up button: the system back handling runs only when confirmExit returns
    // false.
    if (!presenter.confirmExit()) {
      super.onBackPressed();
    }
  }

  @Override
  public final void updateViews(final boolean rebind) {
    // Set up the adapters and handlers if needed.
    if (rebind == true) {
      // Only the spinners depend on rebind. The help button, text fields and checkbox below are
      // rebound with new handlers on every call.
      SpinnerBinder.updateSpinner(channelBaseSpinner, presenter.new ChannelBaseSelectHandler());
      SpinnerBinder.updateSpinner(channelPostfix1Spinner, presenter.new PostfixOneSelectHandler());
      SpinnerBinder.updateSpinner(channelPostfix2Spinner, presenter.new PostfixTwoSelectHandler());
    }

    ClickBinder.bindClick(helpButton, presenter.new HelpClickHandler());
    FieldBindings.bindView(pidEdit, presenter.new PidEditHandler());
    FieldBindings.bindView(sourceDataEdit, presenter.new SourceDataEditHandler());
    FieldBindings.bindView(equationEdit, presenter.new EquationEditHandler());
    StreamReader.bindCheckBox(sourceDataLiveCheckbox, presenter.new LiveCheckHandler());
    // The channel error shows only when the channel is invalid and at least one of the low 15 bits
    // of channelFlags is set. For example, flags 0x8000 mask to 0 and keep the text hidden even
    // for an invalid channel.
    channelErrorText.setVisibility(presenter.isChannelValid() == false &&
                                   (presenter.channelFlags & 0x7fff) != 0
                                   ? View.VISIBLE : View.GONE);
    pidErrorText.setVisibility(presenter.pidError ? View.VISIBLE : View.GONE);
    // The invalid-PID hint follows DeviceInfo2.isSupported for the current source id, PID and
    // allowUnknown flag, independent of pidError above.
    pidInvalidText.setVisibility(DeviceInfo2
        .isSupported(presenter.sourceId, presenter.pid, presenter.allowUnknown) == false
                                 ? View.VISIBLE : View.GONE);
    sourceDataErrorText.setVisibility(presenter.sourceDataError ? View.VISIBLE : View.GONE);

    // Install the solution details.
    final String solutionStepsBinding = presenter.solutionSteps;
    if (solutionStepsBinding != null) {
      solutionStepsText.setText(solutionStepsBinding);
      solutionStepsText.setVisibility(View.VISIBLE);
    } else {
      // Hide the steps view when absent.
      solutionStepsText.setVisibility(View.GONE);
    }
    // With no solution error the text is cleared to an empty string. The view itself is made
    // visible on every call.
    solutionErrorText.setText(presenter.solutionError != null
                              ? presenter.solutionError.getMessage()
                              : "");
    solutionErrorText.setVisibility(View.VISIBLE);

    // invalidateOptionsMenu makes the system rebuild the menu through onCreateOptionsMenu, which
    // creates a new SaveMenuHandler from the current presenter.
    invalidateOptionsMenu();
  }
}
