/*
 * Video analysis screen with a player surface under a gauge overlay, transport buttons, a seek bar
 * and status labels, acting as the PlayerControls view of a VideoPresenter. onCreate makes a
 * VideoPlayerController, and onCreateView inflates the layout, caches its views and binds the
 * player view to that controller. When a presenter exists, onActivityCreated attaches an action
 * object to each button and to the seek bar. createPresenter gives the same controller and this
 * fragment to the presenter, which then calls back here to refresh labels and icons, move the
 * controls, open popup menus, and start or end the sync action mode.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@TargetApi(14)
public final class VideoFragment extends CoFragment<VideoPresenter, VideoPresenter.PlayerControls>
        implements VideoPresenter.PlayerControls, FragmentCallbacks.FragmentCallbacksListener {

    /**
     * Non-null only while the sync action mode is open: resetSeekTarget sets it, and stopUpdates
     * or the mode's own destroy callback clears it.
     */
    ActionMode actionMode;
    /**
     * The current mode's callback, kept so stopUpdates can run its finish step before closing the
     * mode.
     */
    private SyncActionModeCallback syncCallback;

    private View rootView;
    private AspectRatioLayout aspectRatioLayout;
    private TextView emptyText;
    private View emptyView;
    private View progressView;

    private TextView durationText;
    private TextView positionText;
    private SeekBar seekBar;

    private View controlsView;
    private View playButton;
    private View pauseButton;
    private View fastForwardButton;
    private View rewindButton;
    private View linkIntactButton;
    private View linkBrokenButton;
    private View overflowButton;
    private ImageButton channelButton;

    private MapDrawerView mapDrawer;
    /**
     * Created in onCreate, bound to the player views in onCreateView, and handed to the presenter
     * in createPresenter, so all three use one instance.
     */
    private VideoPlayerController playerController;

    /**
     * Inverted-theme context for the popup menus; it is set only when onActivityCreated finds a
     * presenter, and stays null otherwise.
     */
    private Context themeContext;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        playerController = new VideoPlayerController(getContext());
    }

    @Override
    public final View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_analysis_video, container, false);

        View emptyView = rootView.findViewById(R.id.video_empty);
        View progressView = rootView.findViewById(R.id.progress);

        View drawerView = rootView.findViewById(R.id.gauges);
        AspectRatioLayout aspectRatioLayout = rootView.findViewById(R.id.gauges_aspect_ratio);

        this.emptyView = emptyView;
        emptyText = rootView.findViewById(R.id.video_empty_text);
        this.progressView = progressView;

        // The gauges view must be a MapDrawerView, or this cast throws ClassCastException.
        mapDrawer = (MapDrawerView) drawerView;
        this.aspectRatioLayout = aspectRatioLayout;

        durationText = rootView.findViewById(R.id.duration_text);
        positionText = rootView.findViewById(R.id.position_text);
        seekBar = rootView.findViewById(R.id.seekbar);

        controlsView = rootView.findViewById(R.id.controls);
        playButton = rootView.findViewById(R.id.play_button);
        pauseButton = rootView.findViewById(R.id.pause_button);
        fastForwardButton = rootView.findViewById(R.id.fastforward_button);
        rewindButton = rootView.findViewById(R.id.rewind_button);
        linkIntactButton = rootView.findViewById(R.id.link_intact_button);
        linkBrokenButton = rootView.findViewById(R.id.link_broken_button);
        overflowButton = rootView.findViewById(R.id.overflow_button);
        channelButton = rootView.findViewById(R.id.channel_button);

        this.rootView = rootView;

        PlayerView playerView = (PlayerView) rootView.findViewById(R.id.video);
        View videoMaskView = rootView.findViewById(R.id.video_mask);
        // Gives the controller the player surface and its mask view, which exist only once the
        // layout is inflated.
        playerController.bind(playerView, videoMaskView);

        // Starts at 16:9, about 1.78; the presenter can change it later through setAspectRatio.
        aspectRatioLayout.setAspectRatio(16f / 9f);

        return rootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // All wiring and the theme context depend on the base class having a presenter; without
        // one the controls get no listeners.
        if (presenter != null) {
            mapDrawer.setDrawer(presenter.gages);

            SyncToggleAction syncToggleAction = new SyncToggleAction(presenter);
            // One SyncToggleAction handles taps on the root view and is also passed to ViewBinder
            // for that view.
            rootView.setOnClickListener(new ClickListenerAdapter(syncToggleAction));
            ViewBinder.bind(rootView, syncToggleAction);
            // Each button gets its own action object; clearStatus later binds fresh instances of
            // the same action types to the same buttons.
            linkIntactButton.setOnClickListener(new ClickListenerAdapter(new FrameLoadAction(presenter, true)));
            linkBrokenButton.setOnClickListener(new ClickListenerAdapter(new FrameLoadAction(presenter, false)));
            channelButton.setOnClickListener(new ClickListenerAdapter(new OpenSettingsAction(presenter)));
            playButton.setOnClickListener(new ClickListenerAdapter(new PlayAction(presenter)));
            pauseButton.setOnClickListener(new ClickListenerAdapter(new PlayPauseAction(presenter)));
            fastForwardButton.setOnClickListener(new ClickListenerAdapter(new FastForwardAction(presenter)));
            rewindButton.setOnClickListener(new ClickListenerAdapter(new RewindAction(presenter)));
            overflowButton.setOnClickListener(new ClickListenerAdapter(new OverlayToggleAction(presenter)));

            // Seek bar changes go to the presenter's progress model, the same model clearStatus
            // binds through SeekBarBinder.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener(presenter.progressModel));

            // Until clearStatus first runs, the empty message is hidden and the spinner shown;
            // clearStatus then sets both from the player state.
            emptyView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);

            Activity activity = getActivity();
            themeContext = new ContextThemeWrapper(activity, R.style.Theme_ValriNia_Inverted);
        }
    }

    @Override
    public final EditorPage createPresenter(ViewTag router, EditorPage navigationData) {
        // The navigation data must be a ViewContainer; the presenter receives the shared player
        // controller and this fragment as its controls.
        return new VideoPresenter((ViewContainer) navigationData, playerController, this);
    }

    // region Analysis view interface

    @Override
    public final void resetSeekTarget() {
        // Starts the mode at most once; calls made while it is open do nothing.
        if (actionMode == null) {
            syncCallback = new SyncActionModeCallback();
            actionMode = getActivity().startActionMode(syncCallback);
        }
    }

    @Override
    public final void stopUpdates() {
        // finish runs before the mode closes, and its flag makes the later onDestroyActionMode
        // call skip a second cancelPending.
        if (actionMode != null && syncCallback != null) {
            syncCallback.finish();
            actionMode.finish();
            actionMode = null;
            syncCallback = null;
        }
    }

    @Override
    public final void updateProgress() {
        if (actionMode != null) {
            // Makes the system call onPrepareActionMode again, which rebuilds the sync menu.
            actionMode.invalidate();
        }
    }

    @Override
    public final void updateOverlayState() {
        mapDrawer.setDrawer(presenter.gages);
    }

    @Override
    public final void clearStatus() {
        // Rebinds each control to a fresh action built from the presenter's current state.
        ViewBinder.bind(linkIntactButton, new FrameLoadAction(presenter, true));
        ViewBinder.bind(linkBrokenButton, new FrameLoadAction(presenter, false));
        ViewBinder.bind(channelButton, new OpenSettingsAction(presenter));
        ViewBinder.bind(playButton, new PlayAction(presenter));
        ViewBinder.bind(pauseButton, new PlayPauseAction(presenter));
        ViewBinder.bind(fastForwardButton, new FastForwardAction(presenter));
        ViewBinder.bind(rewindButton, new RewindAction(presenter));
        ViewBinder.bind(overflowButton, new OverlayToggleAction(presenter));

        SeekBarBinder.bind(seekBar, presenter.progressModel);

        // The && binds tighter than ||, so the text is blank when a graph is pending and the
        // player is not ready, or whenever the duration is NaN; otherwise it is formatted by the
        // locale formatter.
        durationText.setText(presenter.graphPending && !presenter.player.isReady()
                || Double.isNaN(presenter.player.getWindowDuration()) ? ""
                : presenter.context.getLocaleFormatter().formatTime(
                        presenter.player.getWindowDuration(), 0, false, false, true));

        String positionLabel;
        if (presenter.graphPending && !presenter.player.isReady()
                || Double.isNaN(presenter.player.getWindowStart())
                || Double.isNaN(presenter.player.getPosition())) {
            positionLabel = "";
        } else {
            // The shown position is relative to the window start; for example, position 75.0 with
            // window start 60.0 formats 15.0.
            double position = presenter.player.getPosition() - presenter.player.getWindowStart();
            positionLabel = presenter.context.getLocaleFormatter().formatTime(position, 0, false, false, true);
        }
        positionText.setText(positionLabel);

        // The empty view shows only while the player is neither loading nor ready, and the spinner
        // set at the end of this method shows only while it is loading.
        boolean showEmpty = !presenter.player.isLoading() && !presenter.player.isReady();
        emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);

        // Without a selected track or segment the status label stays blank.
        Timeline2.Track video = presenter.currentSelection();
        String statusLabel;
        if (video != null) {
            Timeline2.Track timeline = video;
            if (timeline != null) {
                // The clip is the selected segment's series; with no selected segment it is null,
                // and both grid branches below are skipped.
                Clip file = timeline.selectedSegment == null ? null : timeline.selectedSegment.series;
                // A status text is chosen only while the player is idle, meaning neither loading
                // nor ready; otherwise the label stays blank.
                if (!presenter.player.isLoading() && !presenter.player.isReady()) {
                    // For a clip shown on the grid, an active clip with a player error selects one
                    // preference string and an inactive clip selects another.
                    if (file != null && file.stats.showGrid && file.isActive()
                            && presenter.player.hasError()) {
                        statusLabel = presenter.context.getPrefs().getString(10, 101, "");
                    } else if (file != null && file.stats.showGrid && !file.isActive()) {
                        statusLabel = presenter.context.getPrefs().getString(10, 102, "");
                    } else {
                        // Time from the current position to the next segment that has video
                        double currentTime = presenter.graphPosition;
                        Occurrence segment = null;
                        if (!Double.isNaN(currentTime)) {
                            // ceilingEntry returns the first segment that starts at or after the
                            // position. With starts 10.0 and 30.0 and position 12.5, it picks
                            // 30.0, and timeToSegment becomes 17.5.
                            Map.Entry<Double, Occurrence> entry = timeline.segmentsByStart.ceilingEntry(currentTime);
                            if (entry != null) {
                                segment = entry.getValue();
                            }
                        }
                        double timeToSegment;
                        if (segment != null && !Double.isNaN(currentTime)) {
                            timeToSegment = segment.start - currentTime;
                        } else {
                            timeToSegment = Double.NaN;
                        }
                        // NaN means there is no position or no later segment, and that case shows
                        // a fixed string instead of a countdown.
                        if (Double.isNaN(timeToSegment)) {
                            statusLabel = presenter.context.getPrefs().getString(10, 103, "");
                        } else {
                            FormatSettings2 strings = presenter.context.getPrefs();
                            String timeText = presenter.context.getLocaleFormatter().formatDurationShort(timeToSegment);
                            // The preference string is used as a String.format pattern, with the
                            // short duration text as its only argument.
                            statusLabel = String.format(strings.getString(10, 104, ""), timeText);
                        }
                    }
                } else {
                    statusLabel = "";
                }
            } else {
                statusLabel = "";
            }
        } else {
            statusLabel = "";
        }
        emptyText.setText(statusLabel);
        progressView.setVisibility(presenter.player.isLoading() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void refreshControls() {
        Timeline2.Track video = presenter.currentSelection();

        int imageResource;

        // No selection counts as index 0. Any index other than 1 or 2 reaches default, which falls
        // into case 0, so it shows the "one" icon.
        switch (video == null ? 0 : video.index) {
            default:
            case 0:
                imageResource = R.drawable.ic_looks_one_white_24dp;
                break;
            case 1:
                imageResource = R.drawable.ic_looks_two_white_24dp;
                break;
            case 2:
                imageResource = R.drawable.ic_looks_3_white_24dp;
                break;
        }

        channelButton.setImageResource(imageResource);
    }

    @Override
    public final void setAspectRatio(float aspectRatio) {
        aspectRatioLayout.setAspectRatio(aspectRatio);
    }

    @Override
    public final void setSyncMode(boolean active) {
        if (active) {
            // When active, the controls animate back to zero offset over 250 ms; otherwise they
            // jump there at once.
            controlsView.animate().translationY(0f).setDuration(250).start();
        } else {
            controlsView.setTranslationY(0f);
        }
    }

    @Override
    public final void setOverlayActive(boolean active) {
        // Slides the controls down by their own height over 250 ms. Before layout the height is 0,
        // so nothing moves.
        controlsView.animate()
                .translationY(controlsView.getHeight())
                .setDuration(250)
                .start();
    }

    @Override
    public final void openSettings() {
        // Blocks sync while the menu is open, and onDismiss lifts the block. If no request is
        // pending, one is flagged and the view leaves sync mode; a sync check is then scheduled.
        presenter.syncBlocked = true;
        if (!presenter.syncRequested) {
            presenter.syncRequested = true;
            presenter.view.setSyncMode(false);
        }
        presenter.scheduleSyncCheck();

        List<PopupMenus.PopupMenuItem> entries = new ArrayList<>();
        // The three entries select channels 0, 1 and 2, each built with a zero icon and title and
        // a null label.
        entries.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false,
                new ChannelSelectAction(presenter, 0)));
        entries.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false,
                new ChannelSelectAction(presenter, 1)));
        entries.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false,
                new ChannelSelectAction(presenter, 2)));

        // Anchored to the channel button with the inverted theme; this fragment is passed as the
        // listener whose onDismiss ends the sync block.
        PopupMenus.showMenu(themeContext, channelButton, entries, false, this);
    }

    @Override
    public final void toggleOverlay() {
        // Uses the same sync-block steps as openSettings, so the block holds until onDismiss.
        presenter.syncBlocked = true;
        if (!presenter.syncRequested) {
            presenter.syncRequested = true;
            presenter.view.setSyncMode(false);
        }
        presenter.scheduleSyncCheck();

        List<PopupMenus.PopupMenuItem> entries = new ArrayList<>();
        // The first entry edits the overlay, and the next three pass 100, 101 and 102 to
        // AudioTrackAction.
        entries.add(
                new PopupMenus.PopupMenuItem(R.drawable.ic_mode_edit_white_24dp, R.string.overlay_edit_action,
                null, false, false, false, new SyncSettingsAction(presenter)));
        entries.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false,
                new AudioTrackAction(presenter, 100)));
        entries.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false,
                new AudioTrackAction(presenter, 101)));
        entries.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false,
                new AudioTrackAction(presenter, 102)));

        PopupMenus.showMenu(themeContext, overflowButton, entries, false, this);
    }

    // endregion

    // region Dismiss listener

    @Override
    public final void onDismiss() {
        // Clears the block that opening a menu set, then flags a request if none is pending and
        // schedules a sync check.
        presenter.syncBlocked = false;
        if (!presenter.syncRequested) {
            presenter.syncRequested = true;
            presenter.view.setSyncMode(false);
        }
        presenter.scheduleSyncCheck();
    }

    // endregion

    private final class SyncActionModeCallback implements ActionMode.Callback {

        /**
         * Set on the first finish, so presenter.cancelPending runs at most once per callback,
         * whether stopUpdates ends the mode or the system destroys it.
         */
        private boolean cancelled;

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(R.string.analysis_video_sync_title);
            // Returning true lets the action mode start.
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared and rebuilt on every prepare, so each invalidate from
            // updateProgress gives a new list.
            menu.clear();

            List<PopupMenus.PopupMenuItem> actions = new ArrayList<>();

            AppSingleton raceEngine = AppSingleton.getInstance();
            // The unit suffix for the four nudge labels comes from the shared media cache.
            String timeUnit = raceEngine.mediaCache.getStringById(46);

            actions.add(new PopupMenus.PopupMenuItem(R.drawable.search_white_24dp, R.string.menu_resolve_sync,
                    null, true, true, false, new SeekToAction(presenter)));
            // The first flag picks the step size and the second the direction: true,false is -50,
            // true,true is +50, false,false is -250, and false,true is +250.
            actions.add(new PopupMenus.PopupMenuItem(0, 0, "-50\n" + timeUnit, true, true, false,
                    new SpeedAdjustAction(presenter, true, false)));
            actions.add(new PopupMenus.PopupMenuItem(0, 0, "+50\n" + timeUnit, true, true, false,
                    new SpeedAdjustAction(presenter, true, true)));
            actions.add(new PopupMenus.PopupMenuItem(0, 0, "-250\n" + timeUnit, true, true, false,
                    new SpeedAdjustAction(presenter, false, false)));
            actions.add(new PopupMenus.PopupMenuItem(0, 0, "+250\n" + timeUnit, true, true, false,
                    new SpeedAdjustAction(presenter, false, true)));
            // ModeToggleAction with false is the lock entry, and with true the unlock entry.
            actions.add(new PopupMenus.PopupMenuItem(R.drawable.ic_lock_open_white_24dp, R.string.menu_lock_sync,
                    null, true, true, false, new ModeToggleAction(presenter, false)));
            actions.add(new PopupMenus.PopupMenuItem(R.drawable.ic_lock_outline_white_24dp, R.string.menu_unlock_sync,
                    null, true, true, false, new ModeToggleAction(presenter, true)));

            PopupMenus.populateMenu(getActivity(), menu, Integer.MAX_VALUE, actions);

            return true;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Clicks are not consumed here; each entry was built with its own action object.
            return false;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            // Clears the outer reference first so resetSeekTarget can open a new mode;
            // syncCallback keeps its old value until stopUpdates or the next start replaces it.
            actionMode = null;
            finish();
        }

        private void finish() {
            if (!cancelled) {
                cancelled = true;
                presenter.cancelPending();
            }
        }
    }
}
