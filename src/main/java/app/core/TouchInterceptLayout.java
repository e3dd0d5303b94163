package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class TouchInterceptLayout extends RelativeLayout {
	private InterceptListener listener;

	public TouchInterceptLayout(Context context) {
		super(context);
	}

	public TouchInterceptLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TouchInterceptLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setListener(InterceptListener listener) {
		this.listener = listener;
	}

	/**
	 * Tells the listener about each touch passing through. Returning false never takes the
	 * gesture, so the children still receive it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (listener != null)
			listener.onIntercept();
		return false;
	}

	public interface InterceptListener {
		void onIntercept();
	}
}
