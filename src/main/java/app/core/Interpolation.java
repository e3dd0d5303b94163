package app.core;

import android.view.View;
import android.widget.AdapterView;

public final class Interpolation implements AdapterView.OnItemClickListener {
	final ByteReader.DialogParams params;
	final ByteReader reader;
	
	Interpolation(final ByteReader.DialogParams p, final ByteReader r) {
		params = p;
		reader = r;
	}
	
	@Override
	public final void onItemClick(final AdapterView<?> parent, 
			final View view, final int position, final long id) {
		// The listener runs before dismissal, so the dialog is still showing while it reacts.
		params.onClickListener
				.onClick(reader.dialog, position);
		reader.dialog.dismiss();
	}
	
	public Interpolation() {
		this(null, null);
	}
	
	/**
	 * Wraps the specified value into the range specified by the period.
	 * 
	 * @param value The value to be wrapped.
	 * @param periodSize The size of the period range.
	 * @return The wrapped value.
	 */
	public static double remainder(final double value, final double periodSize) {
		double v;

		if (value >= 0.0) {
			v = value % periodSize;
			// A value within 1e-6 below the period snaps to just below zero. For example,
			// 359.9999995 with period 360 gives -0.0000005.
			if (periodSize - v < 1e-6) v -= periodSize;
		} else {
			v = -(value % periodSize);
			// For example, -30 with period 360 gives 330. A negative value within 1e-6 of zero
			// returns its magnitude.
			if (!(v < 1e-6)) v = periodSize - v;
		}

		return v;
	}
	
}
