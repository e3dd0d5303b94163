/*
 * Scrolls a target while a touch rests near the top or bottom edge of a view. onTouch turns the
 * touch's depth into an edge zone into a signed velocity and stores it in a ClampedScroller. It
 * then starts ScrollTask, which reposts itself and passes scrollTargetBy a per-frame pixel step
 * that ramps up and later back down. Subclasses supply canTargetScroll and scrollTargetBy, and
 * setEnabled(true) must be called before touches have any effect. isActive, justStarted and
 * sendCancel are shared by the touch handler and the task to coordinate start, first-frame setup
 * and stop. ScrollTask also holds a static routine that registers a DeviceSet's devices and
 * formula channels with a ChannelBuilder.
 */
package app.core;

import android.content.res.Resources;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

import java.util.Locale;

public abstract class AutoScrollListener implements View.OnTouchListener {

	/**
	 * Receives the sign of the vertical velocity, -1 or 1, from canScroll; returning false keeps
	 * scrolling from starting, or ends it on the next frame.
	 */
	public abstract boolean canTargetScroll(int direction);
	/**
	 * Receives the vertical pixel step for each frame, truncated to an int, so it can be zero when
	 * elapsed time or speed is small.
	 */
	public abstract void scrollTargetBy(int value);

	/**
	 * Default start delay, so a touch that leaves an edge zone within the platform tap timeout
	 * never begins scrolling.
	 */
	private static final int tapTimeout = ViewConfiguration.getTapTimeout();

	private boolean enabled;
	/**
	 * Cleared on each ACTION_DOWN and set once scrolling starts, so only the first start in a
	 * gesture waits for the delay.
	 */
	private boolean cancelSent;

	/**
	 * Set on ACTION_DOWN; ScrollTask clears it after sending one ACTION_CANCEL to view on its
	 * first scrolling frame.
	 */
	boolean sendCancel;
	/**
	 * True from the start of scrolling until it stops; onTouch starts the task only while this is
	 * false.
	 */
	boolean isActive;
	/**
	 * True until ScrollTask's first run resets the scroller timing; while true, a stop only clears
	 * isActive because no ramp has begun.
	 */
	boolean justStarted;

	View view;
	ClampedScroller scroller;
	private Runnable scrollTask;
	private int edgeType;
	private Interpolator interpolator;
	/**
	 * Each of these arrays holds index 0 for the horizontal axis and 1 for the vertical, matching
	 * the dimension argument of computeTargetVelocity.
	 */
	private float[] relativeEdges;
	private float[] maxEdges;
	private float[] relativeVelocity;
	private float[] minVelocity;
	private float[] maxVelocity;
	private int delay;

	public AutoScrollListener(View v) {
		scroller = new ClampedScroller();
		interpolator = new AccelerateInterpolator();
		relativeEdges = new float[] {0, 0};
		maxEdges = new float[] {Float.MAX_VALUE, Float.MAX_VALUE};
		relativeVelocity = new float[] {0, 0};
		minVelocity = new float[] {0, 0};
		maxVelocity = new float[] {Float.MAX_VALUE, Float.MAX_VALUE};
		view = v;

		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Rounds the density-scaled speeds to whole pixels per second; at density 2.0 the maximum
		// is 3150 px/s, stored below as 3.15 px per millisecond.
		int maxVelocityPixelsPerSecond = (int)(1575 * displayMetrics.density + 0.5f);
		int minVelocityPixelsPerSecond = (int)(315 * displayMetrics.density + 0.5f);
		maxVelocity[0] = maxVelocityPixelsPerSecond / 1000f;
		maxVelocity[1] = maxVelocityPixelsPerSecond / 1000f;
		minVelocity[0] = minVelocityPixelsPerSecond / 1000f;
		minVelocity[1] = minVelocityPixelsPerSecond / 1000f;
		// Mode 1 keeps full edge strength when the touch leaves the view while scrolling is
		// active; see constrainEdge.
		edgeType = 1;
		maxEdges[0] = Float.MAX_VALUE;
		maxEdges[1] = Float.MAX_VALUE;
		// Each edge zone is a fifth of the touched view's size, with no absolute cap because
		// maxEdges is Float.MAX_VALUE.
		relativeEdges[0] = 0.2f;
		relativeEdges[1] = 0.2f;
		// Base speed is 0.001 of the target view's size per millisecond, e.g. 1 px/ms for a 1000
		// px view, before edge scaling and clamping.
		relativeVelocity[0] = 0.001f;
		relativeVelocity[1] = 0.001f;

		delay = tapTimeout;
		// The ramp-up lasts 500 ms, and a ramp-down lasts at most 500 ms.
		scroller.rampDuration = 500;
		scroller.maxDuration = 500;
	}

	/**
	 * Leaves view, scroller and all limit arrays null and enabled false.
	 */
	public AutoScrollListener() {
	}

	public final AutoScrollListener setEnabled(boolean enable) {
		// Only an on-to-off change stops scrolling, by the same rule as ACTION_UP: before the
		// first frame just clear isActive, otherwise start the ramp-down.
		if (enabled && !enable) {
			if (justStarted)
				isActive = false;
			else
				scroller.requestStop();
		}
		enabled = enable;
		return this;
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (enabled) {
			switch (e.getActionMasked()) {
			// ACTION_DOWN falls through into ACTION_MOVE, so the first touch also computes
			// velocities and may start scrolling.
			case MotionEvent.ACTION_DOWN:
				sendCancel = true;
				cancelSent = false;
			case MotionEvent.ACTION_MOVE:
				// Edge zones are measured on the touched view v, while the speed scales with the
				// target view's size.
				float velocityX = computeTargetVelocity(0, e.getX(), v.getWidth(), view.getWidth());
				float velocityY = computeTargetVelocity(1, e.getY(), v.getHeight(), view.getHeight());

				scroller.targetX = velocityX;
				scroller.targetY = velocityY;

				// The task starts only when idle and the vertical direction can scroll; while it
				// runs, moves just update the targets it reads each frame.
				if (!isActive && canScroll()) {
					if (scrollTask == null)
						scrollTask = new ScrollTask();
					isActive = true;
					justStarted = true;
					// The first start in a gesture is posted delay ms later through SizeUtils;
					// later restarts in the same gesture run at once.
					if (!cancelSent && delay > 0)
						SizeUtils.postOnAnimationDelayed(view, scrollTask, delay);
					else
						scrollTask.run();
					cancelSent = true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// If the delayed task has not run yet, clearing isActive makes it do nothing;
				// otherwise the scroller ramps down and ScrollTask stops once stopTime plus
				// duration has passed.
				if (justStarted)
					isActive = false;
				else
					scroller.requestStop();
				break;
			}
		}
		// Returns false, so the event is not consumed here.
		return false;
	}

	// only the vertical direction decides whether scrolling is possible
	final boolean canScroll() {
		// A zero target gives 0/0, which is NaN and casts to 0, so no vertical velocity means no
		// scrolling; any other target gives -1 or 1.
		int directionY = (int)(scroller.targetY / Math.abs(scroller.targetY));
		int directionX = (int)(scroller.targetX / Math.abs(scroller.targetX));
		return directionY != 0 && canTargetScroll(directionY);
	}

	/**
	 * Returns a signed px/ms velocity: the edge delta in [-1, 1] times relativeVelocity times
	 * dstSize, with its magnitude clamped to [minVelocity, maxVelocity]. Example: dstSize 1000
	 * gives a base of 1, so delta 0.5 gives 0.5, raised to the 0.63 minimum at density 2.0.
	 */
	private float computeTargetVelocity(int dimension, float coordinate, float srcSize, float dstSize) {
		float maxVelocity = this.maxVelocity[dimension];
		float minVelocity = this.minVelocity[dimension];

		float velocity = relativeVelocity[dimension] * dstSize;
		float delta = computeScrollDelta(relativeEdges[dimension], srcSize, maxEdges[dimension], coordinate);

		// Outside both edge zones the result is 0, and the minimum speed is not applied.
		if (delta == 0) {
			return 0;
		}

		if (delta > 0) {
			if ((delta *= velocity) > maxVelocity) {
				return maxVelocity;
			}

			return (delta < minVelocity) ? minVelocity : delta;
		}

		if ((delta *= -velocity) > maxVelocity) {
			return -maxVelocity;
		}

		return -((delta < minVelocity) ? minVelocity : delta);
	}

	/**
	 * Returns a value in [-1, 1]: negative in the zone at the start of the axis, positive near the
	 * far end, shaped by the squaring interpolator. Example: size 500 and relative 0.2 give a 100
	 * px zone; coordinate 25 gives inner 0.75 and far strength 0, so offset is -0.75, squared to
	 * 0.5625 and returned as -0.5625.
	 */
	private float computeScrollDelta(float relative, float size, float exact, float coordinate) {
		float delta = relative * size;
		// edge size is relative * size, kept within [0, exact]
		float outer = delta > exact ? exact : (delta < 0 ? 0 : delta);
		float inner = constrainEdge(coordinate, outer);
		// The far edge is tested with the distance from the far side; subtracting inner means that
		// where both zones overlap, their strengths partly cancel.
		float offset = constrainEdge(size - coordinate, outer) - inner;
		if (offset < 0) {
			if ((offset = interpolator.getInterpolation(-offset)) > 1) {
				offset = 1;
			} else if (offset < -1) {
				offset = -1;
			}
			return -offset;
		}

		if (offset > 0) {
			if ((offset = interpolator.getInterpolation(offset)) > 1) {
				offset = 1;
			} else if (offset < -1) {
				offset = -1;
			}
			return offset;
		}

		return 0;
	}

	/**
	 * Maps a distance from an edge to a strength that falls linearly from 1 at the edge to 0 at
	 * the zone's inner border, e.g. value 25 with edge 100 gives 0.75.
	 */
	private float constrainEdge(float value, float edge) {
		// A zero-size zone turns the edge off and avoids dividing by zero.
		if (edge == 0) {
			return 0;
		}

		switch (edgeType) {
		case 2:
			// Mode 2 acts only outside the view, growing with the distance past the edge.
			return (value < 0) ? (value / -edge) : 0;
		case 1:
		case 0:
			if (value < edge) {
				if (value >= 0) {
					return 1 - (value / edge);
				}

				// A negative value means the touch is past the edge; mode 1 keeps full strength
				// there only while scrolling is active, and mode 0 gives none.
				if (isActive && edgeType == 1) {
					return 1;
				}
			}
		}

		return 0;
	}

	/**
	 * Each run moves the target by elapsed time times ramp scale times target velocity, then posts
	 * itself again until scrolling stops.
	 */
	public final class ScrollTask implements Runnable {

		@Override
		public final void run() {
			if (isActive) {
				// The first run after a start resets the timing so the ramp begins now; lastTime
				// equals startTime, so the first step is close to zero.
				if (justStarted) {
					justStarted = false;
					// restart the ramp-up of the scroller
					scroller.startTime = AnimationUtils.currentAnimationTimeMillis();
					scroller.stopTime = -1;
					scroller.lastTime = scroller.startTime;
					scroller.alpha = 0.5f;
					scroller.deltaX = 0;
					scroller.deltaY = 0;
				}

				// Keeps going unless a ramp-down has finished, more than duration ms after
				// stopTime, or the target can no longer scroll in the current direction.
				if (!(scroller.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > scroller.stopTime + scroller.duration)
						&& canScroll()) {
					// On the first scrolling frame of a gesture, sends view a synthetic
					// ACTION_CANCEL so its own touch handling ends; the event is recycled after
					// use.
					if (sendCancel) {
						sendCancel = false;
						long time = SystemClock.uptimeMillis();
						MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
						view.onTouchEvent(cancelEvent);
						cancelEvent.recycle();
					}

					if (scroller.lastTime == 0) {
						throw new RuntimeException("Cannot compute scroll delta before calling start()");
					}
					long now = AnimationUtils.currentAnimationTimeMillis();
					float value = scroller.getInterpolatedValue(now);
					// 4v - 4v^2 peaks at 1 when v is 0.5: the ramp-up moves v from 0 to 0.5, and
					// after requestStop v climbs from 1 - alpha toward 1, bringing the scale back
					// to 0.
					float scale = value * 4 + -4 * value * value;
					long elapsed = now - scroller.lastTime;
					scroller.lastTime = now;
					// Example: 16 ms elapsed at scale 1 with targetY 0.63 gives 10.08, truncated
					// to 10 px.
					scroller.deltaX = (int)(elapsed * scale * scroller.targetX);
					scroller.deltaY = (int)(elapsed * scale * scroller.targetY);
					scrollTargetBy(scroller.deltaY);
					SizeUtils.postOnAnimation(view, this);
				} else {
					// Clearing isActive here lets the next onTouch start a fresh run.
					isActive = false;
				}
			}
		}

		// registers every device and the derived channel formulas
		public static void setupChannels(ChannelBuilder builder, DeviceSet deviceSet) {
			// Only the device with this id gets the sum and the three extra channels below; every
			// other device reads channel 2 from it.
			int mainDeviceId = deviceSet.findDeviceId(Device.MAIN_TYPE);
			int index = 0;
			// All devices are registered first, each with its position in the map's iteration
			// order, before any channel is added.
			for (Device device : deviceSet.devices.values()) {
				builder.addDevice(device.id, device.type, device.model, device.config, index);
				index++;
			}
			// Every device gets channels 20, 2 and 15; type 1 devices add 44, 45, 7, 8, 43 and 37;
			// type 5 devices add 10075, 10076, 10024 and 4.
			for (Device device : deviceSet.devices.values()) {
				int deviceId = device.id;
				builder.addChannel(deviceId, Integer.MAX_VALUE, 20,
						String.format("elapsedTime(%s)",
						String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(1))), -1,
						true);
				// Built here but used only at the end, as the input of the updateRate channel
				// averaged with 2.0.
				String updateSource = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(20));
				if (device.type == 1) {
					builder.addChannel(deviceId, Integer.MAX_VALUE, 44,
							String.format("lowIntToFloat(%s)",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(3))),
							-1, true);
					builder.addChannel(deviceId, Integer.MAX_VALUE, 45,
							String.format("highIntToFloat(%s)",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(3))),
							-1, true);
				}
				if (deviceId == mainDeviceId) {
					builder.addChannel(deviceId, Integer.MAX_VALUE, 2,
							String.format("sum(%s)",
							String.format("positionDistance(%s, %s)",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(44)),
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(45)))),
							1, true);
				} else {
					// Channel 2 here puts the main device's id in the first storage slot instead
					// of "unknown".
					builder.addChannel(deviceId, Integer.MAX_VALUE, 2,
							String.format(Locale.US, "storage(%s, %s, %d)", Integer.valueOf(mainDeviceId), "unknown",
							Integer.valueOf(2)), 1, true);
				}
				if (device.type == 1) {
					String longAcc;
					String latAcc;
					// Model 104 averages stored channels 7 and 8 and passes false; other models
					// compute them with gpsLatAcc and gpsLongAcc before averaging.
					if (device.model != 104) {
						latAcc = String.format("gpsLatAcc(%s, %s)",
								String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
								Integer.valueOf(6)),
								String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
								Integer.valueOf(4)));
						longAcc = String.format("gpsLongAcc(%s)",
								String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
								Integer.valueOf(4)));
						builder.addChannel(deviceId, Integer.MAX_VALUE, 7,
								String.format(Locale.US, "avg(%s, %.3f)", latAcc, Double.valueOf(1.5)), -1, true);
						builder.addChannel(deviceId, Integer.MAX_VALUE, 8,
								String.format(Locale.US, "avg(%s, %.3f)", longAcc, Double.valueOf(1.5)), -1, true);
					} else {
						latAcc = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(7));
						longAcc = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(8));
						builder.addChannel(deviceId, Integer.MAX_VALUE, 7,
								String.format(Locale.US, "avg(%s, %.3f)", latAcc, Double.valueOf(1.5)), -1, false);
						builder.addChannel(deviceId, Integer.MAX_VALUE, 8,
								String.format(Locale.US, "avg(%s, %.3f)", longAcc, Double.valueOf(1.5)), -1, false);
					}
					// Channels 43 and 37 reuse whichever latAcc and longAcc strings the branch
					// above chose.
					String combinedAcc = String.format("sqrt(pow2(%s) + pow2(%s))", latAcc, longAcc);
					builder.addChannel(deviceId, Integer.MAX_VALUE, 43,
							String.format(Locale.US, "avg(%s, %.3f)", combinedAcc, Double.valueOf(1.5)), -1, true);
					String leanAngle = String.format("gpsLeanAngle(%s)", latAcc);
					builder.addChannel(deviceId, Integer.MAX_VALUE, 37,
							String.format(Locale.US, "avg(%s, %.3f)", leanAngle, Double.valueOf(1.5)), -1, true);
				}
				if (deviceId == mainDeviceId) {
					Object[] args = new Object[2];
					args[0] = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(20));
					String source = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
							Integer.valueOf(20));
					args[1] = String.format(Locale.US, "scaleSourceX(%s, %d)", source, Integer.valueOf(20));
					builder.addChannel(deviceId, Integer.MAX_VALUE, -2147483626, String.format("%s - %s", args), -1, true);
				}
				if (deviceId == mainDeviceId) {
					Object[] args = new Object[3];
					args[0] = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(20));
					String source = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
							Integer.valueOf(20));
					args[1] = String.format(Locale.US, "scaleSourceX(%s, %d)", source, Integer.valueOf(20));
					args[2] = String.format("positionDistance(%s, %s)",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(44)),
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(45)));
					// The three args fill the %s slots in order, giving invSum(a - b) / c, which
					// is then averaged over 1.5.
					String formula = String.format("invSum(%s - %s) / %s", args);
					builder.addChannel(deviceId, Integer.MAX_VALUE, -2147483625,
							String.format(Locale.US, "avg(%s, %.3f)", formula, Double.valueOf(1.5)), -1, true);
				}
				if (deviceId == mainDeviceId) {
					Object[] args = new Object[2];
					args[0] = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(4));
					String source = String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
							Integer.valueOf(4));
					args[1] = String.format(Locale.US, "comparison(%s)", source);
					builder.addChannel(deviceId, Integer.MAX_VALUE, -2147483644, String.format("%s - %s", args), -1, true);
				}
				if (device.type == 5) {
					builder.addChannel(deviceId, 10027, 10075,
							String.format("%s - %s",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
							Integer.valueOf(10027)), Double.toString(101.0)), -1, true);
				}
				if (device.type == 5) {
					builder.addChannel(deviceId, 10074, 10076,
							String.format("%s * %s",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
							Integer.valueOf(10074)), Double.toString(14.64)), -1, true);
				}
				if (device.type == 5) {
					builder.addChannel(deviceId, 10024, 10024,
							String.format("obdFix(%s)",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown",
							Integer.valueOf(10024))), -1, false);
					builder.addChannel(deviceId, 4, 4,
							String.format("obdFix(%s)",
							String.format(Locale.US, "storage(%s, %s, %d)", "unknown", "unknown", Integer.valueOf(4))),
							-1, false);
				}
				String updateRate = String.format("updateRate(%s)", updateSource);
				builder.addChannel(deviceId, Integer.MAX_VALUE, 15, String.format(Locale.US, "avg(%s, %.3f)", updateRate, Double.valueOf(2.0)),
						-1, true);
			}
			// finish runs once, after every device and channel has been added.
			builder.finish();
		}
	}

	/**
	 * Holds one scroll's timing and targets: a value that rises over rampDuration, then, after
	 * requestStop, moves toward 1 over duration, read through getInterpolatedValue.
	 */
	static final class ClampedScroller {

		/**
		 * Value captured by requestStop and used as the ramp-down span; ScrollTask sets it to 0.5
		 * on start.
		 */
		float alpha;
		int duration;

		long startTime;
		long stopTime;
		long lastTime;

		int rampDuration;
		int maxDuration;

		int deltaX;
		int deltaY;

		/**
		 * Velocities in px/ms, written by onTouch and read by ScrollTask on every frame.
		 */
		float targetY;
		float targetX;

		{
			// lastTime 0 marks a scroller that ScrollTask has not started; stopTime -1 means no
			// stop has been requested.
			startTime = Long.MIN_VALUE;
			stopTime = -1;
			lastTime = 0;

			deltaX = 0;
			deltaY = 0;
		}

		// starts the ramp-down from the current value
		public final void requestStop() {
			long time = AnimationUtils.currentAnimationTimeMillis();
			// The ramp-down lasts as long as scrolling has run, capped at maxDuration: a stop 200
			// ms after start gives 200 ms, and one after 2 s gives 500 ms.
			int delta = (int)(time - startTime);
			duration = delta > maxDuration ? maxDuration : (delta < 0 ? 0 : delta);
			alpha = getInterpolatedValue(time);
			stopTime = time;
		}

		/**
		 * Returns 0 before start and 0.5 times the clamped ramp fraction until the stop; after it,
		 * (1 - alpha) plus alpha times the clamped fraction of duration. Example: alpha 0.5,
		 * duration 500, 250 ms after the stop gives 0.75.
		 */
		final float getInterpolatedValue(long time) {
			if (time < startTime) {
				return 0;
			}

			if (stopTime < 0 || time < stopTime) {
				float t = (time - startTime) / (float) rampDuration;
				float result = t > 1 ? 1 : (t < 0 ? 0 : t);
				return 0.5f * result;
			}

			long delta = time - stopTime;
			float remaining = 1 - alpha;
			float result = (float) delta / duration;
			result = result > 1 ? 1 : (result < 0 ? 0 : result);
			return remaining + result * alpha;
		}
	}

}
