/*
 * Builds and maintains an extra SessionState layer on the host chart that shows a lap segment
 * between two edges, aligned against the host's own session. attach resolves the edges from traps,
 * or from the lap's start and end. onAttach makes this the chart's activeOverlay and creates the
 * layer, and detach removes it. updateSession parents the layer to the host session and links the
 * two through a Signal when mode is nonzero. A Structure event is posted whenever layers are
 * added, removed or hidden.
 */
package app.core;

public final class ComparisonOverlay extends OverlayBase {

	/**
	 * Zero disables the Signal mapping; any other value builds one, passing true as its last
	 * argument only for 1.
	 */
	private int mode;
	private boolean attached;

	private Edge startAnchor;
	private Edge endAnchor;

	private Lap model;

	private Chart host;

	private SessionState session;

	public ComparisonOverlay(final Chart host) {
		this.host = host;

		session = null;
		mode = 0;

		attached = false;
	}

	@Override
	public final void close() {
		if (session != null) {
			session.close();
			session = null;
		}
	}

	@Override
	public final void setMode(final int newMode) {
		if (mode != newMode) {
			mode = newMode;

			updateSession();

			host.post(Chart.SessionEvent.ComparisonAlign);
		}
	}

	@Override
	public final void attach(final Lap lap, final Trap start, final Trap end) {
		model = lap;
		// Both anchors are cleared first, so a null lap leaves them null and createSession then
		// builds nothing.
		startAnchor = null;
		endAnchor = null;

		if (model != null) {
			if (start != null) {
				startAnchor = model.findSplitStart(start);
			} else {
				startAnchor = model.start;
			}

			if (end != null) {
				endAnchor = model.findSplit(end);
			} else {
				endAnchor = model.end;
			}
		}

		// Before onAttach only the anchors are stored; the session is built once attached.
		if (attached) {
			if (createSession()) {
				host.post(Chart.SessionEvent.Structure);
			}
		}
	}

	@Override
	public final void onAttach() {
		if (!attached) {
			attached = true;

			final Chart chart = host;

			if (chart.activeOverlay != null) {
				chart.activeOverlay.close();
			}

			chart.activeOverlay = this;

			if (createSession()) {
				host.post(Chart.SessionEvent.Structure);
			}
		}
	}

	@Override
	public final void detach() {
		if (attached) {
			attached = false;

			// Host sync is cleared because its mapping was built against this layer's anchors.
			if (removeSession()) {
				host.sessionState.setSynced(null, false);

				host.post(Chart.SessionEvent.Structure);
			}

			final Chart chart = host;

			if (chart.activeOverlay != null) {
				chart.activeOverlay.close();
			}

			chart.activeOverlay = null;
		}
	}

	@Override
	public final boolean isAttached() {
		return attached;
	}

	private boolean removeSession() {
		boolean removed = false;

		if (session != null) {
			host.layers.remove(session);

			removed = true;
		}

		session = null;

		return removed;
	}

	/**
	 * Returns true when the layer structure changed: a session was added, or an old one was
	 * removed with none replacing it. No session is built without both anchors and a track session
	 * reached through the end anchor.
	 */
	private boolean createSession() {
		TrackSession trackSession = null;
		boolean created = true;

		// Kept so a failed rebuild still reports a change when an old layer was dropped.
		final boolean removed = removeSession();

		session = null;

		if ((startAnchor != null) && (endAnchor != null)) {
			if (endAnchor.owner != null) {
				trackSession = endAnchor.owner.owner;
			}

			if (trackSession != null) {
				session = new SessionState(host, trackSession, true);
				session.baseX = startAnchor.offsetX;
				session.fixedX = endAnchor.offsetX;
				session.baseY = startAnchor.offsetY;
				session.fixedY = endAnchor.offsetY;

				// Parent, offsets and sync are set before refresh and before the layer joins
				// host.layers.
				updateSession();

				session.scaleLayer.refresh();

				host.layers.add(session);
				return created;
			}
		}

		// Here no session exists, so the result is true only if one was removed.
		created = removed;
		return created;
	}

	@Override
	public final SessionState getSession() {
		return session;
	}

	@Override
	public final void updateSession() {
		// Without a host session there is nothing to align against, so the layer is left
		// unchanged.
		if ((session != null) && (host.sessionState != null)) {
			Signal mapping = null;

			final Lap shadowModel = host.model;

			final Edge shadowStart = host.startAnchor;
			final Edge shadowEnd = host.endAnchor;

			// Only align against the host when a different lap and anchors are compared
			if ((shadowModel != null) && (shadowStart != null) && (model != null)
				&& (startAnchor != null) && (model != shadowModel)
				&& (startAnchor != shadowStart) && (endAnchor != shadowEnd)) {

				session.parent = host.sessionState;
				// A NaN parent base falls back to 0.0; for example, baseX NaN gives offsetX 0.0.
				session.offsetX =
					Double.isNaN(session.parent.baseX) ? 0.0 : session.parent.baseX;
				session.offsetY =
					Double.isNaN(session.parent.baseY) ? 0.0 : session.parent.baseY;
				session.adjusted = true;

				if (mode != 0) {
					mapping = new Signal(host.model.owner.owner, shadowStart,
							shadowEnd, startAnchor, endAnchor, mode == 1);

				} else {
					mapping = null;
				}

				session.setSynced(mapping, mode != 0);
				host.sessionState.setSynced(mapping, false);

				if (!session.visible) {
					session.visible = true;
				}

			} else if (session.visible) {
				if (session.visible) {
					session.visible = false;
				}

				session.setSynced(null, false);
				host.sessionState.setSynced(null, false);

				host.post(Chart.SessionEvent.Structure);
			}
		}
	}
}
