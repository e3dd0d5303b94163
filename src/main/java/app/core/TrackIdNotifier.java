/*
 * Visits each live track-id listener of a session, passing the session's trackId as read at that
 * moment.
 */
package app.core;

final class TrackIdNotifier implements WeakList.RefConsumer {

    private Session3 session;

    TrackIdNotifier(Session3 session) {
        this.session = session;
    }

    @Override
    public final void accept(Object input) {
        ((Session3.TrackIdListener) input).onTrackId(this.session.trackId);
    }
}
