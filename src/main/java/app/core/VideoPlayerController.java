/*
 * Plays a clip's video with ExoPlayer inside a time window, keeping a position in seconds that
 * callers read and set. bind must run before any other player call, since it creates the player
 * and attaches PlayerEventListener. playClip prepares media and sets loading until the listener
 * sees STATE_READY or an error. A 50 ms handler tick, progressTask, moves the position from the
 * player when ready, or by elapsed wall-clock time otherwise. seekTo and syncPlayer push the
 * position back to the player as throttled keyframe seeks, then a delayed exact seek when idle.
 */
package app.core;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SeekParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayerController implements Player2 {
    private static final String TAG = VideoPlayerController.class.getSimpleName();

    private final Context context;
    /**
     * Both progressTask and exactSeekTask are posted and removed through this handler, so
     * removeCallbacks reliably cancels them.
     */
    private final Handler handler;

    /**
     * Null until bind runs; every method that touches the player needs bind first.
     */
    SimpleExoPlayer exoPlayer;
    PlayerView playerView;
    View overlayView;

    private PlaybackListener listener;
    private CacheSource currentMedia;
    /**
     * All values are in seconds. windowDuration stays NaN until playClip sets it, and while it is
     * NaN seekTo stores the position but skips window checks and syncing.
     */
    private double position, windowStart, windowDuration;
    /**
     * seekPosition is the latest target; lastSeekPosition is the one actually sent to the player.
     * onPositionDiscontinuity compares them to tell whether a throttled seek was skipped.
     */
    private double seekPosition, lastSeekPosition;
    private boolean playing, paused, loading, replayAtEnd;
    private boolean overlayVisible, ready, hasError;
    /**
     * Both hold System.nanoTime readings.
     */
    private long lastTickTime, lastSeekTime;

    /**
     * Does not create the player; bind must follow before playback.
     */
    public VideoPlayerController(Context context) {
        this.context = context;
        this.handler = new Handler();
        this.position = 0;
        this.windowStart = 0;
        this.windowDuration = Double.NaN;
        this.currentMedia = null;
    }

    /**
     * Creates the ExoPlayer, shows it in playerView and covers it with overlayView while no frame
     * is ready.
     */
    final void bind(PlayerView playerView, View overlayView) {
        this.playerView = playerView;
        this.overlayView = overlayView;
        exoPlayer = new SimpleExoPlayer.Builder(context).build();
        exoPlayer.addListener(new PlayerEventListener());
        playerView.setUseController(false);
        playerView.setPlayer(exoPlayer);
    }

    /**
     * Acts only when visibility changes, fading over 350 ms unless immediate. overlayVisible
     * starts false, so an early hide call does nothing.
     */
    final void setOverlayVisible(boolean visible, boolean immediate) {
        if (overlayVisible != visible) {
            float alpha = visible ? 1 : 0;

            if (immediate) {
                overlayView.setAlpha(alpha);
            } else {
                overlayView.animate()
                        .setDuration(350)
                        .alpha(alpha)
                        .start();
            }

            overlayVisible = visible;
        }
    }

    @Override
    public final void release() {
        exoPlayer.release();
        handler.removeCallbacks(progressTask);
        handler.removeCallbacks(exactSeekTask);
    }

    @Override
    public final void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing while media is loading. When ready, it seeks to the position, clamped to at
     * least 0. For example, 2.5 s becomes 2500 ms. The seek uses fast CLOSEST_SYNC keyframe mode
     * and cancels any pending exact seek. It then restarts the tick, starts output if playing and
     * unpaused, and fades the overlay in or out by readiness.
     */
    private void syncPlayer(boolean force) {
        if (loading) {
            return;
        }

        if (ready) {
            seekPosition = Math.max(0, position);

            long currentTime = System.nanoTime();

            if (force || System.nanoTime() > lastSeekTime + 100000000L) {
                // Only allow one seek every 100 ms.
                lastSeekTime = currentTime;
                lastSeekPosition = seekPosition;
                handler.removeCallbacks(exactSeekTask);
                exoPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
                exoPlayer.seekTo(Math.round(lastSeekPosition * 1000));
            }
        }

        scheduleProgress();

        if (ready && !paused && playing) {
            exoPlayer.setPlayWhenReady(true);
        }

        setOverlayVisible(!ready, false);
    }

    /**
     * An unchanged position returns at once, with no sync and no listener call. Reaching
     * windowStart + windowDuration stops playback. For example, with start 10 and duration 30, a
     * position of 40 stops, while 39.9 syncs when play is set. When force is set, the listener's
     * onPlaybackEnd is called in either case.
     */
    private void seekTo(double newPosition, boolean play, boolean force) {
        if (position == newPosition) {
            return;
        }

        position = newPosition;

        if (Double.isNaN(windowStart) || Double.isNaN(windowDuration)) {
            return;
        }

        if (position < windowStart + windowDuration) {
            if (play) {
                syncPlayer(false);
            }
        } else {
            stop();
        }

        if (force) {
            listener.onPlaybackEnd();
        }
    }

    /**
     * Turns ExoPlayer callbacks into changes to the owner's loading, ready and hasError flags.
     */
    final class PlayerEventListener implements Player.Listener {
        private VideoPlayerController owner = VideoPlayerController.this;

        private PlayerEventListener() {}

        @Override
        public final void onPlayerError(PlaybackException error) {
            if (owner.loading) {
                owner.loading = false;
                owner.ready = false;
                owner.hasError = true;

                if (owner.listener != null) {
                    owner.listener.onPlaybackStart();
                }
            }
        }

        @Override
        public final void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // The first STATE_READY after prepare ends loading and forces a seek past the 100 ms
            // throttle. At STATE_ENDED, ready is cleared when replaying, so progressTask then
            // advances by clock time.
            if (owner.loading && playbackState == SimpleExoPlayer.STATE_READY) {
                owner.loading = false;
                owner.ready = true;
                owner.syncPlayer(true);

                if (owner.listener != null) {
                    owner.listener.onPlaybackStart();
                }
            } else if (playbackState == SimpleExoPlayer.STATE_ENDED) {
                if (!owner.replayAtEnd) {
                    owner.stop();
                } else {
                    owner.ready = false;
                }
            }
        }

        @Override
        public final void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // A seek has been processed.
            if (reason != Player.DISCONTINUITY_REASON_SEEK) {
                return;
            }
            if (owner.lastSeekPosition != owner.seekPosition) {
                // Another seek has been made since this one, so seek again.
                owner.syncPlayer(false);
            } else if (!owner.playing && !owner.paused) {
                // When not playing, ensure exact current frame decoding.
                owner.handler.postDelayed(owner.exactSeekTask, 100);
            }
        }

        /**
         * The remaining callbacks ignore their events.
         */
        @Override
        public final void onTimelineChanged(Timeline timeline, int reason) {
        }

        @Override
        public final void onTracksChanged(Tracks tracks) {
        }

        @Override
        public final void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public final void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public final void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public final void onPositionDiscontinuity(int reason) {
        }

        @Override
        public final void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }
    }

    @Override
    public final boolean playClip(Clip clip, double newWindowStart, double newWindowDuration, double newSeekPosition, boolean newReplayAtEnd) {
        if (loading) {
            return false;
        }

        if (playing && ready) {
            exoPlayer.setPlayWhenReady(false);
        }

        if (playing) {
            handler.removeCallbacks(progressTask);
        }

        windowStart = newWindowStart;
        windowDuration = newWindowDuration;
        position = newSeekPosition;
        replayAtEnd = newReplayAtEnd;

        // Media comes from clip.stats.style only when showGrid is set.
        CacheSource file = clip.stats.showGrid ? clip.stats.style : null;

        if (!clip.stats.showGrid || file == null) {
            setOverlayVisible(true, false);
            ready = false;
            loading = false;
            syncPlayer(false);

            return false;
        } else if (file.equals(currentMedia) && !hasError) {
            ready = true;
            loading = false;
            syncPlayer(false);

            return true;
        }

        setOverlayVisible(true, false);
        currentMedia = file;
        ready = false;
        hasError = false;
        playerView.setRotation(clip.visible ? 180 : 0);
        Uri uri = null;

        // A LocalFile uses its absolute path, and a RemoteFileEntry has its mimeType field parsed
        // as the URI. Any other source leaves uri null, so nothing loads and ready stays false.
        if (currentMedia instanceof LocalFile) {
            uri = Uri.parse(((LocalFile) currentMedia).file.getAbsolutePath());
        } else if (currentMedia instanceof RemoteFileEntry) {
            if (((RemoteFileEntry) currentMedia).mimeType != null) {
                uri = Uri.parse(((RemoteFileEntry) currentMedia).mimeType);
            }
        }

        if (uri != null) {
            // Set before prepare so syncPlayer and playClip stay blocked until the listener clears
            // it.
            loading = true;
            exoPlayer.prepare(new ProgressiveMediaSource.Factory(new DefaultDataSourceFactory(context, Util
                    .getUserAgent(context, "LapViewer"))).createMediaSource(MediaItem.fromUri(uri)));
        }

        return true;
    }

    @Override
    public final void seekInWindow(double newPosition) {
        // Keeps the target one second short of the window end, so the seek never reaches the stop
        // branch. For example, with start 10 and duration 30, 5 becomes 10 and 50 becomes 39.
        double clampedPosition = Math.min(Math.max(windowStart, newPosition), windowStart + windowDuration - 1);
        seekTo(clampedPosition, true, true);
    }

    @Override
    public final void pause() {
        // Repeat calls are ignored. playing is kept so resume can continue playback.
        if (paused) {
            return;
        }

        paused = true;

        // Stops the tick and player output but leaves playing set.
        if (playing) {
            if (playing) {
                handler.removeCallbacks(progressTask);
            }

            if (ready) {
                exoPlayer.setPlayWhenReady(false);
            }
        }
    }

    @Override
    public final void play() {
        if (playing) {
            return;
        }

        playing = true;

        scheduleProgress();

        if (ready && !paused) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public final void stop() {
        if (!playing) {
            return;
        }

        if (playing) {
            handler.removeCallbacks(progressTask);
        }

        playing = false;

        if (ready) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public final void seekTo(double newPosition) {
        // Passes force as false, so the listener gets no onPlaybackEnd.
        seekTo(newPosition, true, false);
    }

    @Override
    public final void resume() {
        if (!paused) {
            return;
        }

        paused = false;

        if (playing) {
            scheduleProgress();
            if (ready) {
                exoPlayer.setPlayWhenReady(true);
            }
        }

        if (!playing && !paused) {
            handler.postDelayed(exactSeekTask, 100);
        }
    }

    @Override
    public final void fastForward() {
        seekTo(Math.min(position + 15, windowStart + windowDuration - 1), true, true);
    }

    @Override
    public final void rewind() {
        seekTo(Math.max(position - 15, windowStart), true, true);
    }

    /**
     * Removing any pending tick before posting keeps at most one queued. Resetting lastTickTime
     * makes the first clock-based tick measure from now.
     */
    private void scheduleProgress() {
        if (playing && !paused) {
            handler.removeCallbacks(progressTask);
            lastTickTime = System.nanoTime();
            handler.postDelayed(progressTask, 50);
        }
    }

    @Override
    public final boolean hasError() {
        return hasError;
    }

    @Override
    public final boolean isLoading() {
        return loading;
    }

    @Override
    public final boolean isReady() {
        return ready;
    }

    @Override
    public final boolean isPlaying() {
        return playing;
    }

    @Override
    public final double getPosition() {
        return position;
    }

    @Override
    public final double getWindowDuration() {
        return windowDuration;
    }

    @Override
    public final double getWindowStart() {
        return windowStart;
    }

    /**
     * When ready, position follows the player, converted from ms, with no seek back. Otherwise it
     * advances by elapsed time; for example, 52 ms after 3.000 s gives 3.052. It reposts every 50
     * ms while playing, so stop() ends the loop.
     */
    private final Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            double delta;

            if (ready) {
                seekTo(exoPlayer.getCurrentPosition() / 1000.0, false, true);
                lastTickTime = System.nanoTime();
            } else {
                long newTime = System.nanoTime();
                delta = (newTime - lastTickTime) / 1000000000.0;
                seekTo(position + delta, true, true);
                lastTickTime = newTime;
            }

            if (playing) {
                handler.postDelayed(this, 50);
            }
        }
    };

    /**
     * Seeks in EXACT mode to the current position in milliseconds, clamped to at least 0.
     */
    private final Runnable exactSeekTask = new Runnable() {
        @Override
        public final void run() {
            exoPlayer.setSeekParameters(SeekParameters.EXACT);
            exoPlayer.seekTo((int) Math.round(Math.max(0, position * 1000)));
        }
    };
}
