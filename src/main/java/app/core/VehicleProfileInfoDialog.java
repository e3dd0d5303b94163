/*
 * Dialog fragment that edits a typed value with units through an InfoEditorPage presenter.
 * onCreateDialog builds an AlertDialog around the inflated form and stores its views. Once the
 * dialog exists, onStart fetches the positive button and wires the button, both spinners and the
 * text field to the presenter. onChanged then pushes presenter state back into those views. Views
 * are only bound when a presenter exists.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrinia.pro.R;

public final class VehicleProfileInfoDialog
	extends CoDialogFragment<InfoEditorPage>
	implements InfoEditorPage.ChangeListener
{
	private Button      confirmButton;
	private Spinner     typeSpinner;
	private TextView    unitsText;
	private EditText    valueEdit;
	private Spinner     valueSpinner;
	
	// :: DIALOG FRAGMENT (CoDialogFragment:)
	
	@Override @SuppressLint("InflateParams")
	public Dialog onCreateDialog(final Bundle savedState)
	{
		initPresenter(savedState);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		// Without a presenter or activity the dialog is built with no view, title or buttons, and
		// the view fields stay null.
		if (this.presenter != null && getActivity() != null)
		{
			final View content = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_vehicle_profile_info, null);
			builder.setCancelable(true);
			builder.setView(content);
			builder.setTitle(R.string.vehicle_profile_information_title);
			// Null listeners here; the positive button gets its own listener in onStart, so clicks
			// go to the presenter rather than the dialog's default close handling.
			builder.setPositiveButton(R.string.alert_ok_button, null);
			builder.setNegativeButton(R.string.alert_cancel_button, null);
			
			this.typeSpinner = content.findViewById(R.id.type_spinner);
			this.valueEdit = content.findViewById(R.id.value_edit);
			this.valueSpinner = content.findViewById(R.id.value_spinner);
			this.unitsText = content.findViewById(R.id.units_text);
		}
		final Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// getButton only returns the button once the dialog is shown, hence onStart; the null
		// check keeps this wiring to a single pass across restarts.
		if (this.confirmButton == null && this.presenter != null)
		{
			this.confirmButton = ((AlertDialog)getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
			this.confirmButton.setOnClickListener(new ClickListenerAdapter(this.presenter.confirmClicks()));
			SpinnerBinder.setupSpinner(getActivity(), this.typeSpinner, this.presenter.typePicker(),
				R.layout.view_form_spinner_item);
			this.valueEdit.setInputType(FieldBindings.inputTypeOf(this.presenter.valueChanges().getInputType()));
			this.valueEdit.addTextChangedListener(new TextSyncWatcher(this.presenter.valueChanges()));
			SpinnerBinder.setupSpinner(getActivity(), this.valueSpinner, this.presenter.infoPicker,
				R.layout.view_form_spinner_item);
		}
	}
	
	// :: CoDialogFragment (CoDialogFragment:)
	
	@Override
	public EditorPage createPresenter(final ViewTag navigator)
	{ return new InfoEditorPage(AppSingleton.getInstance(), navigator, this); }
	
	// :: ChangeListener (InfoEditorPage:)
	
	@Override
	public void onChanged()
	{
		// Refreshes every bound view from the presenter, relying on the views set up in
		// onCreateDialog and onStart.
		ViewBinder.bind(this.confirmButton, this.presenter.confirmClicks());
		SpinnerBinder.updateSpinner(this.typeSpinner, this.presenter.typePicker());
		FieldBindings.bindEditText(this.valueEdit, this.presenter.valueChanges());
		SpinnerBinder.updateSpinner(this.valueSpinner, this.presenter.infoPicker);
		
		// The units label is hidden when the selected type has no units
		final String units = this.presenter.getUnitsText();
		if (units != null)
		{
			this.unitsText.setText(units);
			this.unitsText.setVisibility(View.VISIBLE);
		}
		else
			this.unitsText.setVisibility(View.GONE);
	}
}
