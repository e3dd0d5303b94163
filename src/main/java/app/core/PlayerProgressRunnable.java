/*
 * Runnable that calls updateProgress on its PlayerControlView each time it runs, so the refresh
 * can be posted or scheduled.
 */
package app.core;

import com.google.android.exoplayer2.ui.PlayerControlView;

public final class PlayerProgressRunnable implements Runnable
{
    private final PlayerControlView controlView;
    
    @Override
    public final void run() {
        this.controlView.updateProgress();
    }
    
    public PlayerProgressRunnable(PlayerControlView controlView) {
        this.controlView = controlView;
    }
}
