/*
 * Opens a ListPopup from a touch on a view and then carries the same gesture into the popup's
 * list. While no popup is up, onTouch passes events to handleTouchEvent, which schedules two
 * delayed runnables on ACTION_DOWN and reports intercept once the pointer leaves the view plus
 * touch slop. At that point showPopup runs and the view gets a synthetic ACTION_CANCEL. The
 * long-press runnable may also open the popup through performLongPress. Once popupShowing is set,
 * events are moved into the list's coordinates and forwarded until the list refuses them or the
 * gesture ends, and then the popup is dismissed. Subclasses supply the popup through getPopup.
 */
package app.core;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public abstract class ListPopupTouchListener implements View.OnTouchListener, View.OnAttachStateChangeListener
{
	private boolean popupShowing;
	private int activePointerId;
	private float touchSlop;
	private int tapTimeout;
	private int longPressTimeout;
	private int[] screenLocation = new int[2];
	private Runnable longPressRunnable;
	private Runnable disallowInterceptRunnable;
	View view;

	public abstract ListPopup getPopup();

	public ListPopupTouchListener( View view )
	{
		this.view = view;
		this.view.setLongClickable( true );
		this.view.addOnAttachStateChangeListener( this );
		this.touchSlop = ViewConfiguration.get( this.view.getContext() ).getScaledTouchSlop();
		this.tapTimeout = ViewConfiguration.getTapTimeout();
		// This is the midpoint of the tap and long-press timeouts. For example, 100 ms and 500 ms
		// give a 300 ms delay.
		this.longPressTimeout = ( this.tapTimeout + ViewConfiguration.getLongPressTimeout() ) / 2;
	}

	/**
	 * This constructor leaves view null, so view must be assigned before any touch or attach
	 * callback arrives.
	 */
	public ListPopupTouchListener()
	{
	}

	public boolean onTouch( View v, MotionEvent event )
	{
		final boolean wasShowing = this.popupShowing;
		boolean showing;

		if ( wasShowing )
		{
			// While showing, the popup stays up if the list accepted the event. Otherwise it is
			// dismissed, and because dismissPopup returns true, showing becomes false.
			showing = forwardEventToList( event ) || !dismissPopup();
		}
		else
		{
			showing = handleTouchEvent( event ) && showPopup();

			if ( showing )
			{
				final long eventTime = SystemClock.uptimeMillis();
				// The synthetic cancel makes the view drop its own press and click handling for
				// this gesture now that the popup owns it.
				final MotionEvent cancelEvent = MotionEvent.obtain( eventTime, eventTime, MotionEvent.ACTION_CANCEL, 0, 0, 0 );
				this.view.onTouchEvent( cancelEvent );
				cancelEvent.recycle();
			}
		}

		this.popupShowing = showing;

		// The event is consumed if the popup is showing now or was before, so the UP or CANCEL
		// that ends forwarding is consumed too.
		return showing || wasShowing;
	}

	public void onViewAttachedToWindow( View v )
	{
	}

	/**
	 * Resetting here means a later gesture starts with no popup assumed and no tracked pointer.
	 */
	public void onViewDetachedFromWindow( View v )
	{
		this.popupShowing = false;
		this.activePointerId = -1;

		if ( this.disallowInterceptRunnable != null )
			this.view.removeCallbacks( this.disallowInterceptRunnable );
	}

	protected boolean showPopup()
	{
		final ListPopup popup = getPopup();

		// Returns true even when no popup exists or it is already open, so onTouch treats both
		// cases as shown.
		if ( popup == null || popup.isShowing() )
			return true;

		popup.show();

		return true;
	}

	protected boolean dismissPopup()
	{
		final ListPopup popup = getPopup();

		if ( popup != null && popup.isShowing() )
			popup.dismiss();

		return true;
	}

	private boolean handleTouchEvent( MotionEvent event )
	{
		boolean intercept = false;
		final View view = this.view;
		boolean enabled = view.isEnabled();

		if ( enabled )
		{
			switch ( event.getActionMasked() )
			{
				case MotionEvent.ACTION_DOWN:
				{
					// Only the first pointer is tracked. After detach the id is -1, so
					// findPointerIndex fails and moves are ignored.
					this.activePointerId = event.getPointerId( 0 );

					if ( this.disallowInterceptRunnable == null )
						this.disallowInterceptRunnable = new DisallowInterceptRunnable();

					// After the tap timeout the parent is asked not to intercept, and after
					// longPressTimeout performLongPress runs. cancelLongPress removes both on UP,
					// on CANCEL, or when the pointer leaves.
					view.postDelayed( this.disallowInterceptRunnable, this.tapTimeout );

					if ( this.longPressRunnable == null )
						this.longPressRunnable = new LongPressRunnable();

					view.postDelayed( this.longPressRunnable, this.longPressTimeout );

					break;
				}
				case MotionEvent.ACTION_MOVE:
				{
					final int index = event.findPointerIndex( this.activePointerId );

					// With a view 100 px wide and a slop of 8, any x from -8 up to but not
					// including 108 still counts as inside.
					if ( index >= 0 && !isInsideView( view, event.getX( index ), event.getY( index ), this.touchSlop ) )
					{
						cancelLongPress();
						view.getParent().requestDisallowInterceptTouchEvent( true );
						intercept = true;
					}

					break;
				}
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
				{
					cancelLongPress();
					break;
				}
			}
		}

		return intercept;
	}

	private void cancelLongPress()
	{
		if ( this.longPressRunnable != null )
			this.view.removeCallbacks( this.longPressRunnable );

		if ( this.disallowInterceptRunnable != null )
			this.view.removeCallbacks( this.disallowInterceptRunnable );
	}

	void performLongPress()
	{
		cancelLongPress();

		final View view = this.view;

		if ( view.isEnabled() && !view.isLongClickable() && showPopup() )
		{
			view.getParent().requestDisallowInterceptTouchEvent( true );
			long now = SystemClock.uptimeMillis();
			MotionEvent event = MotionEvent.obtain( now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0 );
			view.onTouchEvent( event );
			event.recycle();
			this.popupShowing = true;
		}
	}

	private boolean forwardEventToList( MotionEvent event )
	{
		boolean intercept = false;

		final View view = this.view;
		final PopupListView list;
		final ListPopup popup = getPopup();

		if ( popup != null && popup.isShowing() && ( list = (PopupListView) popup.getListView() ) != null && list.isShown() )
		{
			// A history-free copy is shifted so the caller's event is not altered: from view-local
			// to screen coordinates, then from screen to list-local coordinates.
			final MotionEvent column = MotionEvent.obtainNoHistory( event );
			toScreenLocal( view, column );
			toViewLocal( list, column );
			final boolean forward = list.forwardTouchEvent( column, this.activePointerId );
			column.recycle();
			final int action = event.getActionMasked();
			// Forwarding continues only while the list accepts events and the gesture is ongoing.
			// UP or CANCEL returns false, so onTouch dismisses.
			intercept = forward && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
		}

		return intercept;
	}

	private static boolean isInsideView( View view, float x, float y, float slack )
	{
		final float slop = slack;

		// Width and height are taken from the view's edges, with the slop added on every side.
		return x >= -slop && y >= -slop && x < view.getRight() - view.getLeft() + slop && y < view.getBottom() - view.getTop() + slop;
	}

	private boolean toViewLocal( View view, MotionEvent event )
	{
		// One scratch array is reused for every coordinate conversion.
		final int[] coords = this.screenLocation;
		view.getLocationOnScreen( coords );
		event.offsetLocation( -coords[0], -coords[1] );

		return true;
	}

	private boolean toScreenLocal( View view, MotionEvent event )
	{
		final int[] coords = this.screenLocation;
		view.getLocationOnScreen( coords );
		event.offsetLocation( coords[0], coords[1] );

		return true;
	}

	final class LongPressRunnable implements Runnable
	{
		public final void run()
		{
			performLongPress();
		}
	}

	final class DisallowInterceptRunnable implements Runnable
	{
		public final void run()
		{
			// The parent can be null if the view was detached before the delay ran.
			final ViewParent parent = view.getParent();

			if ( parent != null )
				parent.requestDisallowInterceptTouchEvent( true );
		}
	}
}
