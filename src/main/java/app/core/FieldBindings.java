package app.core;

import android.text.InputType;
import android.view.View;
import android.widget.EditText;

public final class FieldBindings {
	private GraphPresenter viewport;
	public double span, valueDelta, weight, scale, offsetX, offsetY;

	public FieldBindings() {
	}

	public FieldBindings(GraphPresenter viewport) {
		this.viewport = viewport;
		// NaN marks weight as not computed. updateScale sets it only when span is positive.
		weight = Double.NaN;
	}

	/**
	 * The value range comes from the parent mapping if there is one, otherwise from this mapping.
	 * Chart type 20 uses X, other types use Y, and a NaN base counts as 0.
	 */
	public final void updateScale(SessionState mapping) {
		span = viewport.pendingOffset - viewport.visibleRange;
		if (mapping.parent != null) {
			SessionState parent = mapping.parent;
			double baseParent, delta;
			if (parent.chart.axis == 20) {
				delta = parent.getX();
				baseParent = Double.isNaN(parent.baseX) ? 0 : parent.baseX;
			} else {
				delta = parent.getY();
				baseParent = Double.isNaN(parent.baseY) ? 0 : parent.baseY;
			}
			valueDelta = delta - baseParent;
		} else {
			double baseValue, delta;
			if (mapping.chart.axis == 20) {
				delta = mapping.getX();
				baseValue = Double.isNaN(mapping.baseX) ? 0 : mapping.baseX;
			} else {
				delta = mapping.getY();
				baseValue = Double.isNaN(mapping.baseY) ? 0 : mapping.baseY;
			}
			valueDelta = delta - baseValue;
		}
		if (span > 0)
			weight = viewport.visibleRange / span * valueDelta;
		double charScale = viewport.visibleRange / 2.0;
		double base = (mapping.chart.axis == 20)
				? (Double.isNaN(mapping.baseX) ? 0 : mapping.baseX)
				: (Double.isNaN(mapping.baseY) ? 0 : mapping.baseY);
		// Example: pendingOffset 140, visibleRange 40 and valueDelta 50 give span 100, weight 20
		// and scale 2. With base 5, offsetX = -5 + 20/2 = 5 and offsetY = -20 + 2*5 = -10.
		scale = span / valueDelta;
		offsetX = -base + charScale / scale;
		offsetY = -charScale + scale * base;
	}

	public static void bindView(EditableTextView editBox, TextField model) {
		editBox.setVisibility(model.isVisible() ? View.VISIBLE : View.GONE);
		editBox.setEnabled(model.isEnabled());
		editBox.setText(model.getText(), model.getMaxLength(), model.getMinLength());
	}

	public static void bindEditText(EditText editText, TextField model) {
		editText.setVisibility(model.isVisible() ? View.VISIBLE : View.GONE);
		editText.setEnabled(model.isEnabled());
		final String newText = model.getText();
		// A null model text leaves the field's current text unchanged.
		if (newText == null)
			return;
		String currentText = editText.getText().toString();
		// Text is replaced only when it differs, so an unchanged bind keeps the cursor. After a
		// change the cursor goes to the end.
		if (!newText.equals(currentText)) {
			editText.setText(newText);
			editText.setSelection(newText.length());
		}
	}

	public static void bindEditor(EditableTextView editBox, final TextField model) {
		// The multi-line flag is added on top of every mapped type.
		editBox.setInputType(inputTypeOf(model.getInputType()) | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		editBox.setEmptyText(model.getHint());
		editBox.setListener(new EditableTextView.Listener() {
			@Override
			public final void onTextChanged(String value) {
				model.setText(value);
			}

			@Override
			public final void onEditingStopped() {
				model.done();
			}
		});
	}

	public static int inputTypeOf(TextField.InputType inputType) {
		// The default is text with the visible-password variation and no suggestions. Equation
		// adds multi-line to the same set.
		int adapted = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		switch (inputType) {
			case Email:
				adapted = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
				break;
			case Password:
				adapted = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
				break;
			case Person:
				adapted = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
				break;
			case TextCapSentencesAndAutoCorrect:
				adapted = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
				break;
			case Number:
				adapted = InputType.TYPE_CLASS_NUMBER;
				break;
			case Equation:
				adapted = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
				break;
			default:
				break;
		}
		return adapted;
	}
}
