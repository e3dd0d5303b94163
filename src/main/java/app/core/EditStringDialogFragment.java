/*
 * Builds a modal alert dialog that edits one text preference. The presenter, cast to
 * InputPreference, supplies the title and help text, and an InputPreferenceField wraps it as the
 * TextField that the EditText is bound to. A TextSyncWatcher pushes typed text into that field,
 * and the OK button runs InputPreferenceSave on the presenter, while Cancel just closes.
 * initPresenter runs before the presenter is read, and createPresenter returns the InputPreference
 * type the cast expects.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valrinia.pro.R;

public final class EditStringDialogFragment extends CoDialogFragment
{
	/**
	 * Create a dialog for editing this preference.
	 *
	 * @param savedInstanceState Previously saved state, or null.
	 */
	@SuppressLint( "InflateParams" )
	@Override
	public final Dialog onCreateDialog( Bundle savedInstanceState )
	{
		initPresenter( savedInstanceState );

		final InputPreference pref = (InputPreference) this.presenter;
		final AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

		// With no presenter the dialog is still built, but with no title, content or buttons.
		if ( pref != null )
		{
			final View contentView = getActivity().getLayoutInflater().inflate( R.layout.fragment_edit_string, null );

			builder.setCancelable( true );
			builder.setView( contentView );
			builder.setTitle( pref.titleText );
			
			final EditStringDialogFragment fragment = this;
			
			builder.setPositiveButton( R.string.alert_ok_button, new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface dialog, int which )
				{
					// The presenter is read again through the fragment when OK is clicked, so the
					// save uses whatever presenter the fragment holds at that moment.
					final InputPreference pref = (InputPreference) fragment.presenter;
					new InputPreferenceSave( pref ).execute( null );
				}
			} );
			builder.setNegativeButton( R.string.alert_cancel_button, null );

			final TextView helpText = (TextView) contentView.findViewById( R.id.help_text );
			helpText.setText( pref.helpText );

			final EditText textEdit = (EditText) contentView.findViewById( R.id.text_edit );

			final InputPreferenceField pref1 = new InputPreferenceField( pref );
			
			final TextField field = pref1;
			// The keyboard input type follows the field's declared type, converted by
			// FieldBindings into an EditText input type.
			textEdit.setInputType( FieldBindings.inputTypeOf( field.getInputType() ) );

			final TextWatcher observer = new TextSyncWatcher( field );
			textEdit.addTextChangedListener( observer );

			FieldBindings.bindEditText( textEdit, field );
		}

		final Dialog dialog = builder.create();
		// Touching outside does not dismiss, but setCancelable(true) still lets the back key
		// cancel.
		dialog.setCanceledOnTouchOutside( false );

		return dialog;
	}

	@Override
	protected final EditorPage createPresenter( ViewTag navigator )
	{
		return new InputPreference( AppSingleton.getInstance(), navigator );
	}
}
