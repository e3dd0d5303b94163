package app.core;

/**
 * Playback control contract implemented by a concrete player.
 */
public interface Player2 {
    void fastForward();

    boolean isLoading();

    boolean isPlaying();

    void rewind();

    void setVolume(double volume);

    void setListener(PlaybackListener playbackListener);

    boolean playClip(Clip span, double speed, double pitch, double volume, boolean loop);

    void seekTo(double position);

    void stop();

    void pause();

    void resume();

    double getPosition();

    double getDuration();

    double getVolume();

    void release();

    boolean isMuted();

    void reset();

    boolean isReady();

    /**
     * Notified when playback starts and when it ends.
     */
    interface PlaybackListener {
        void onPlaybackStart();

        void onPlaybackEnd();
    }
}
