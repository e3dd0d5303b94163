package app.core;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextSyncWatcher implements TextWatcher {
	private TextField model;

	public TextSyncWatcher(TextField model) {
		this.model = model;
	}

	@Override
	public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence text, int start, int before, int count) {
		// Copies the whole text to the model on every change. The before and after callbacks are
		// left empty.
		model.setText(text.toString());
	}

	@Override
	public final void afterTextChanged(Editable editable) {
	}
}
