/*
 * Presents a map-based editor for one track and its traps. It restores and saves its own state,
 * and it opens the track from the local store, the recording session or an asynchronous load. As
 * the user views, edits and commits traps, it moves through EditorState. Edits go to the working
 * copy editorTrap; commitTrap copies that into the track, appends it when there is no current
 * index, and marks the file store modified. The nested field models and actions read and write the
 * presenter only through the static accessors, and each decides its own visibility from the
 * loading flag, the track's lock status and the selected track id. The lifecycle runs
 * restoreState, then start, which opens the track restored into tempLibrary; init attaches the map
 * pane, and applyTrack pushes the track to the pane once both exist.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

import app.core.ApiResponses.TrackPayload;

/**
 * As an OverlayController.Listener, it gets onNodeSelected and onClear from the map overlay, and
 * those drive the switch between the track view and the single-trap view.
 */
public class TrapEditorPresenter extends EditorPage implements OverlayController.Listener {

    /**
     * Used as the log tag by markSubmitted.
     */
    static final String TAG = TrapEditorPresenter.class.getSimpleName();

    /**
     * The selection the current track came from. applyTrack replaces it, and a sync or a copy
     * rebinds it to the track's own id; saveState writes it back out as JSON under "libraryId".
     */
    TrackSelection library;
    public TrapLine track;
    public EditorState state;
    /**
     * Integer.MAX_VALUE means no trap is current: focusTrap's first phase, switchToTrackView and
     * setDirty for a new trap all set it, and commitTrap, getCurrentTrap and onNodeSelected test
     * for it.
     */
    int currentTrapIndex;
    /**
     * Working copy of the trap under edit. The sliders, pickers and fields change only this
     * object, and commitTrap copies it into the track.
     */
    public Trap editorTrap;

    /**
     * The 13 widths that the width slider steps through, in ascending order. getWidthIndex and
     * getWidthAt hard-code the bounds 0 and 12, so they must change together with this table.
     */
    static final double[] trapWidths = new double[] {
            20, 25, 30, 35,         // 20-35
            50, 75, 100, 150, 200,  // 50-200
            250, 300, 350, 500      // 250-500
    };

    /**
     * The two viewing states accept map taps. TrackInfoEditor edits the track's name and
     * description, and the four TrapEditor states edit editorTrap; commitTrap and confirmBack
     * switch on exactly these groups.
     */
    public enum EditorState {
        ViewingTrack,
        ViewingTrap,
        TrackInfoEditor,
        TrapEditorType,
        TrapEditorPosition,
        TrapEditorRotation,
        TrapEditorWidth
    }

    public final AppContext context;
    final HomeNavigator navigator;
    final EditorView view;

    /**
     * Subscription for the asynchronous track load started by openLibrary; destroy cancels it so
     * the callback does not touch a torn-down screen.
     */
    private CancelHandle2 pendingLoad;
    RecordingSession session;
    /**
     * Copied from the launch arguments by restoreState. They decide whether SelectTrackAction and
     * DeleteTrackAction show.
     */
    boolean trackSelectEnabled, trackDeleteEnabled;

    /**
     * True while openLibrary waits on the asynchronous load, or while setBusy holds it; every
     * action that checks isEditLocked hides while it is set.
     */
    public boolean loading;

    // State
    TrackMapPresenter2 mapController;
    /**
     * Request handed in through executeRequest, kept only so that destroy can cancel it.
     */
    CancelHandle2 loadTask;
    /**
     * Selection read by restoreState and held until start opens it, because the view is not ready
     * while state is being restored.
     */
    TrackSelection tempLibrary;

    //region LIFECYCLE & ARGUMENTS

    public TrapEditorPresenter(AppContext context, HomeNavigator navigator, EditorView view) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
        // Gives library a value from the start, so saveState and the actions' trackId checks work
        // before any track has opened.
        library = new TrackSelection();
    }

    @Override
    public boolean restoreState(KeyValueStore args, KeyValueStore state) {
        // With no launch arguments there is nothing to open, so restoring fails.
        if(args == null)
            return false;

        // Build base editor flags
        trackSelectEnabled = args.getBoolean("isTrackSelectEnabled", false);
        trackDeleteEnabled = args.getBoolean("isTrackDeleteEnabled", false);

        String sessionPath = args.getString("sessionPath");
        if(sessionPath != null)
            session = context.getFileHelper().helper.openSession(sessionPath);

        // On a first launch there is no saved state, and the arguments themselves carry
        // "libraryId", so they are read in its place.
        if(state == null)
            state = args;

        if(state == null)
            return false;

        // Load library paths
        tempLibrary = null;
        // The selection is stored as JSON text; when the key is absent or decodes to null, an
        // empty TrackSelection stands in, so start always has something to open.
        if(state.containsKey("libraryId"))
            tempLibrary = context.getFileHelper().createResult().fromJson(state.getString("libraryId"), TrackSelection.class);
        if(tempLibrary == null)
            tempLibrary = new TrackSelection();

        // A missing "state" key starts in the track view; an unknown name makes valueOf throw
        // IllegalArgumentException.
        this.state = (!state.containsKey("state")) ?
                EditorState.ViewingTrack :
                EditorState.valueOf(state.getString("state"));
        // The default Integer.MAX_VALUE means no trap is current, the same value used everywhere
        // else for that.
        this.currentTrapIndex = state.getInt("currentTrapIndex", Integer.MAX_VALUE);

        // Restore current editor trap
        editorTrap = new Trap();
        // Missing keys leave the working trap unset: MAX_VALUE bearing and width, NaN coordinates
        // and type 0. The editors fill it before use.
        editorTrap.bearing = state.getInt("editorTrapBearing", Integer.MAX_VALUE);
        editorTrap.centerLatitude = state.getDouble("editorTrapCenterLatitude", Double.NaN);
        editorTrap.centerLongitude = state.getDouble("editorTrapCenterLongitude", Double.NaN);
        editorTrap.width = state.getInt("editorTrapWidth", Integer.MAX_VALUE);
        editorTrap.type = state.getInt("editorTrapType", 0);
        // One-directional is the default, the same as AddTrapAction's default for new traps.
        editorTrap.uniDirectional = state.getBoolean("editorTrapUnidirectional", true);
        editorTrap.orderValue = state.getInt("editorTrapOrderValue", 0);
        return true;
    }

    /** Opens the track that the arguments or the saved state name, once the screen stands. */
    @Override
    public void start() {
        // Opens with forceSync false so that restoring does not save the track again; tempLibrary
        // is then cleared, so a later start does not reopen it over the user's current track.
        if(tempLibrary != null)
            openLibrary(tempLibrary, false);
        tempLibrary = null;
    }

    @Override
    public void resume() {
        // Reports the screen name to the network client; the name is rebuilt by decodeString from
        // the byte array, using the byte branch that initTables selects.
        context.getNetworkClient().sendScreen(decodeString(null, 127, new byte[]{-123, -124, -125, -126, -127}, null).intern());
    }

    @Override
    public void pause() {
        // Persists the file store whenever the screen pauses, so edits marked modified by commits
        // or deletes are written out.
        context.getFileHelper().listeners.save();
    }

    @Override
    public void destroy() {
        // Drops the session and unhooks this presenter from the map pane before cancelling both
        // outstanding requests, so no late callback reaches this editor.
        session = null;
        if(mapController != null) {
            mapController.editorHandler = null;
            if(mapController.locationLayer != null)
                mapController.locationLayer.listener = mapController.editorHandler;
            mapController.setTrack(null);
        }
        if(loadTask != null)
            loadTask.cancel();
        if(pendingLoad != null)
            pendingLoad.cancel();
    }

    @Override
    public KeyValueStore saveState() {
        // Written with the same keys that restoreState reads; a change to a key must be made in
        // both.
        KeyValueStore state = context.createEmptyBundleHolder();
        state.putString("libraryId", context.getFileHelper().createResult().toJson(library, TrackSelection.class));
        state.putString("state", this.state.toString());
        state.putInt("currentTrapIndex", currentTrapIndex);

        int bearing;
        // Negative bearings are stored shifted into the positive range by adding 360000, so -5000
        // is saved as 355000.
        if(editorTrap.bearing < 0)
            bearing = editorTrap.bearing + 360000;
        else
            bearing = editorTrap.bearing;
        state.putInt("editorTrapBearing", bearing);
        state.putDouble("editorTrapCenterLatitude", editorTrap.centerLatitude);
        state.putDouble("editorTrapCenterLongitude", editorTrap.centerLongitude);
        state.putInt("editorTrapWidth", editorTrap.width);
        state.putInt("editorTrapType", editorTrap.type);
        state.putBoolean("editorTrapUnidirectional", editorTrap.uniDirectional);
        state.putInt("editorTrapOrderValue", editorTrap.orderValue);
        return state;
    }

    @Override
    public final void handleResult(KeyValueStore result, int requestId) {
        // Request code 5 is the one SelectTrackAction passes to startPreferenceForResult; the
        // chosen library id opens without a sync.
        if(requestId == 5) {
            openLibrary(TrackSelection.ofId(TrackTabsPresenter.readLibraryId(result)), false);
            view.refresh();
        }
    }
    //endregion

    //region ARGUMENT HELPERS

    public static KeyValueStore buildArgs(
            AppContext context,
            TrackSelection library,
            String sessionPath,
            boolean enableTrackSelect,
            boolean enableTrackDelete) {

        // Produces the arguments that restoreState expects: the selection as JSON under
        // "libraryId", the session path, and the two action flags.
        KeyValueStore args = context.createEmptyBundleHolder();
        args.putString("libraryId", context.getFileHelper().createResult().toJson(library, TrackSelection.class));
        args.putString("sessionPath", sessionPath);
        args.putBoolean("isTrackSelectEnabled", enableTrackSelect);
        args.putBoolean("isTrackDeleteEnabled", enableTrackDelete);
        return args;
    }

    public static long getLibraryId(KeyValueStore args) {
        // Reads a long under "libraryId", the form ensureLibraryId hands to navigator.save, not
        // the JSON string that buildArgs writes.
        return args.getLong("libraryId");
    }

    // Index of the first width not below the given one, or the last index
    static float getWidthIndex(double width) {
        // Linear scan for the first width at or above the given one; 40 gives index 4 (width 50),
        // 20 gives 0, and anything above 500 falls through to 12.
        for(int i = 0; i < 13; i++) {
            if(trapWidths[i] >= width)
                return i;
        }
        // Widths above the last entry map to the last step.
        return 12.0F;
    }

    // Width for the rounded index, clamped to the table
    static double getWidthAt(float index) {
        // The slider value is rounded, then clamped into 0..12; 3.6 rounds to 4 and gives 50, and
        // -1 clamps to 0 and gives 20.
        return trapWidths[Math.max(0, Math.min(12, Math.round(index)))];
    }
    //endregion

    //region TRACK & MAP CONTROLS

    boolean isSaved() {
        // A track counts as saved only when the local store's trapLines index holds its id; a
        // track loaded from the session or the network is not saved.
        return track != null
                && context.getFileHelper().listeners.trapLines.byId.get(track.id) != null;
    }

    final void openLibrary(final TrackSelection library, final boolean forceSync) {
        // Lookup order: a track carried in the selection, then the local store by id, then the
        // recording session's candidates, and only then an asynchronous load.
        if(library.track != null)
            applyTrack(library, library.track, forceSync);

        else {
            TrapLine localTrack = context.getFileHelper().listeners.trapLines.byId
                    .get(library.trackId);
            // localLibrary stays null when the store does not have the track; a session hit sets
            // it back to the given selection before use.
            TrackSelection localLibrary = (localTrack == null) ? null : library;
            if(localTrack == null && session != null) {
                localTrack = session.scanner.candidates.byId.get(library.trackId);
                if(localTrack != null)
                    localLibrary = library;
            }
            if(localTrack != null)
                applyTrack(localLibrary, localTrack, forceSync);
            else {

                // The loading flag hides the editing actions until the load finishes, and the
                // refresh shows that straight away.
                loading = true;
                view.refresh();
                pendingLoad = context.getDataRegistry().loadTrack(library.trackId)
                        .subscribe(new Task.ResultCallback<Object>() {
                            @Override
                            public final void onResult(Object result, Exception error) {
                                // On error the track is left unchanged and the error is shown;
                                // loading is cleared in both cases so the actions come back.
                                if(error != null)
                                    navigator.showError(error);
                                else
                                    applyTrack(library, ((TrackPayload) result).track, forceSync);
                                loading = false;
                                view.refresh();
                            }
                        });
            }
        }
    }

    private void applyTrack(final TrackSelection library, final TrapLine track, final boolean sync) {
        // Library and track are replaced together so that every trackId check in the actions
        // matches the track on screen.
        this.library = library;
        this.track = track;
        // With sync, the track is saved to the local store and the selection is rebound to its id,
        // which makes isSaved true afterwards.
        if(sync)
            syncTrackToLibrary();
        if(mapController != null)
            mapController.setLocation(this.track);
        view.refresh();
        // When restored into the single-trap view, this focuses the saved index again now that the
        // track exists.
        if(state == EditorState.ViewingTrap)
            focusTrap(false, currentTrapIndex);
    }

    private void syncTrackToLibrary() {
        // Shows a notice text from the preferences before saving.
        navigator.setNotice(context.getPrefs().getString(10, 1701, ""), false);
        context.getFileHelper().listeners.saveTrack(track);
        // After saving, the selection points at the stored track by id, not at the track object it
        // was opened with.
        library = TrackSelection.ofId(track.id);
    }

    private void ensureLibraryId() {
        // Nothing is reported when no track is open or the selection holds the id
        // 9223372036854775806.
        if(track == null || library.trackId == 9223372036854775806L)
            return;
        KeyValueStore state = context.createEmptyBundleHolder();
        state.putLong("libraryId", track.id);
        // Hands the id back through the navigator as a long under "libraryId", the form
        // getLibraryId reads.
        navigator.save(state);
    }
    //endregion

    //region TRAP EDITOR STATE HANDLING

    /** Called by the map pane when it is made for this editor; the pane shows the track. */
    final void init(TrackMapPresenter2 map) {
        mapController = map;
        map.editorHandler = this;
        if(track != null)
            map.setLocation(track);
    }

    /**
     * Two phases: with forceCenter false it clears the index and animates the map to the trap's
     * center, and the animation's end calls back with forceCenter true, which selects the trap. An
     * unknown index returns early.
     */
    final void focusTrap(boolean forceCenter, final int trapIndex) {
        if(track == null || mapController == null)
            return;

        Trap focusTrap = track.getTrap(trapIndex);
        if(focusTrap == null)
            return;

        // The index is cleared while the map moves, so no trap reads as current during the
        // animation.
        if(!forceCenter) {
            currentTrapIndex = Integer.MAX_VALUE;
            view.refresh();

            final TrapEditorPresenter owner = this;
            final Trap _focusTrap = focusTrap;
            // Captures the trap index, not the Trap, so the second phase looks the trap up again
            // through focusTrap.
            Runnable updateMode = new Runnable() {
                @Override
                public final void run() {
                    owner.focusTrap(true, trapIndex);
                }
            };

            // The map view may not exist yet; the second phase runs only from the animation
            // callback.
            if(mapController.mapView != null) {
                mapController.mapView
                        .getRenderer().animateTo(_focusTrap.centerLatitude, _focusTrap.centerLongitude, updateMode);
            }
        }
        else {
            // Only this phase enters ViewingTrap and highlights the node on the overlay.
            state = EditorState.ViewingTrap;
            currentTrapIndex = trapIndex;
            if(mapController.locationLayer != null)
                mapController.locationLayer.setCurrentNode(focusTrap);
            view.refresh();
        }
    }

    /**
     * Leaving the trap view clears the index and the overlay's highlighted node, so getCurrentTrap
     * and the trap actions no longer see a trap.
     */
    final void switchToTrackView() {
        state = EditorState.ViewingTrack;
        currentTrapIndex = Integer.MAX_VALUE;

        if(mapController != null && mapController.locationLayer != null) {
            if(mapController.locationLayer != null)
                mapController.locationLayer.setCurrentNode(null);
        }

        view.refresh();
    }

    /**
     * Opens the panel for the track's name and description; commitTrap later returns from this
     * state to the track view.
     */
    final void switchToInfoEditor() {
        state = EditorState.TrackInfoEditor;
        view.showInfoPanel();
        view.redraw();
        view.refresh();
    }

    final void switchToTypeEditor(boolean animate) {
        state = EditorState.TrapEditorType;
        // Bounds are recomputed before showCenter so the map frames the trap at its current
        // bearing and width.
        editorTrap.updateBounds();
        if(mapController != null)
            mapController.showCenter(editorTrap, false, animate);

        // The type editor is the only trap editor that calls setEditorMode with false.
        view.setEditorMode(false);
        view.redraw();
        view.refresh();
    }

    final void switchToRotationEditor(boolean animate) {
        state = EditorState.TrapEditorRotation;
        editorTrap.updateBounds();

        if(mapController != null)
            mapController.showCenter(editorTrap, false, animate);

        view.setEditorMode(true);
        view.redraw();
        view.refresh();
    }

    final void switchToWidthEditor(boolean animate) {
        state = EditorState.TrapEditorWidth;
        editorTrap.updateBounds();

        if(mapController != null)
            mapController.showCenter(editorTrap, false, animate);

        view.setEditorMode(true);
        view.redraw();
        view.refresh();
    }

    /**
     * Unlike the other trap editors, this one passes true as the second argument to showCenter.
     */
    final void switchToPositionEditor() {
        state = EditorState.TrapEditorPosition;
        editorTrap.updateBounds();
        if(mapController != null)
            mapController.showCenter(editorTrap, true, true);

        view.setEditorMode(true);
        view.redraw();
        view.refresh();
    }

    /**
     * Only the editing states do anything here; in ViewingTrack or ViewingTrap the switch falls
     * through and the call has no effect.
     */
    public final void commitTrap() {

        Trap target = null;
        switch(state) {
            case TrapEditorType:
            case TrapEditorRotation:
            case TrapEditorPosition:
            case TrapEditorWidth:
                // A trap that is new to the track has index MAX_VALUE and so no target, which
                // makes the commit append it.
                if(currentTrapIndex != Integer.MAX_VALUE)
                    target = track.getTrap(currentTrapIndex);

                Trap committed;
                // An existing trap is overwritten in place, so references held by the track and
                // the overlay stay valid.
                if(target != null) {
                    target.copyFrom(editorTrap);
                    committed = target;
                }
                else {
                    // A fresh copy is appended, so later edits to editorTrap do not leak into the
                    // stored trap; the list is created the first time a trap is added.
                    committed = new Trap().copyFrom(editorTrap);
                    if(track.traps == null)
                        track.traps = new ArrayList<>();
                    track.traps.add(committed);
                    // The index is looked up after the append, so the focusTrap call below selects
                    // the new trap.
                    currentTrapIndex = track.indexOfTrap(committed);
                }

                FileNameResolver fileManager = context.getFileHelper().listeners;
                // NaN center coordinates are written on the track here before the store is flagged
                // modified.
                track.centerLatitude = Double.NaN;
                track.centerLongitude = Double.NaN;
                track.modifiedTime = System.currentTimeMillis();
                fileManager.modified = true;
                // The selector hears the changed trap; the info-editor commit below passes null
                // because no single trap changed.
                if(fileManager.trapLineSelector != null)
                    fileManager.trapLineSelector.onTrapChanged(track, committed);

                // For an appended trap the target is still null here.
                if(mapController != null)
                    mapController.clearCenter(target);

                view.onTrapCommitted();
                // Calls focusTrap with forceCenter true, so the state ends as ViewingTrap on the
                // committed trap with no map animation.
                focusTrap(true, currentTrapIndex);
                break;
            // A commit from the info editor only stamps the track as modified and returns to the
            // track controls; the name and description fields have already written to the track.
            case TrackInfoEditor:
                fileManager = context.getFileHelper().listeners;
                track.centerLatitude = Double.NaN;
                track.centerLongitude = Double.NaN;
                track.modifiedTime = System.currentTimeMillis();
                fileManager.modified = true;
                if(fileManager.trapLineSelector != null)
                    fileManager.trapLineSelector.onTrapChanged(track, null);

                // The state is reset before showTrackControls, so the refresh draws the track
                // view.
                state = EditorState.ViewingTrack;
                view.showTrackControls();
                view.refresh();
                break;
        }
    }

    /**
     * The return value tells the caller whether back may leave the screen. From a viewing state it
     * reports the library id and allows it; from an editor it commits the edit and stays.
     */
    public final boolean confirmBack() {
        switch(state) {
            case ViewingTrack:
            case ViewingTrap:
                ensureLibraryId();
                break;
            case TrapEditorType:
            case TrapEditorRotation:
            case TrapEditorPosition:
            case TrapEditorWidth:
            case TrackInfoEditor:
                // Back in an editor saves the edit rather than discarding it.
                commitTrap();
                return false;
        }
        // The viewing states reach this return true once ensureLibraryId has run.
        return true;
    }
    //endregion

    //region TRAP EDITOR HANDLERS

    @Override
    public final void onNodeSelected(Trap trap) {
        // Traps not in this track return MAX_VALUE and are ignored.
        int trapIndex = track.indexOfTrap(trap);
        if(trapIndex == Integer.MAX_VALUE)
            return;

        // Taps are ignored while an editor is open, so a selection cannot replace editorTrap
        // mid-edit.
        if(state != EditorState.ViewingTrack && state != EditorState.ViewingTrap)
            return;

        // Starts with the animated phase, which ends by selecting the trap.
        focusTrap(false, trapIndex);
    }

    @Override
    public final void onClear() {
        // Clearing the overlay selection matters only in the trap view; in other states it leaves
        // the editor as it is.
        if(state != EditorState.ViewingTrap)
            return;

        switchToTrackView();
    }

    /**
     * Outside the trap view this returns editorTrap, even in ViewingTrack; in the trap view it
     * returns the stored trap, or null when nothing is selected.
     */
    public final Trap getCurrentTrap() {
        if(state != EditorState.ViewingTrap)
            return editorTrap;

        if(track == null || currentTrapIndex == Integer.MAX_VALUE)
            return null;

        return track.getTrap(currentTrapIndex);
    }
    //endregion

    //region ACCESSORS USED BY THE NESTED ACTIONS

    static TrapLine getCurrentTrack(TrapEditorPresenter p) { return p.track; }
    /**
     * Static accessors through which the nested classes reach the presenter's package fields and
     * methods; several carry names unlike what they do, so read the body before calling one.
     */
    static void setEditedTrack(TrapEditorPresenter p, TrapLine track) { p.track = track; }
    static Trap getSelectedTrap(TrapEditorPresenter p) { return p.editorTrap; }
    static void setSelectedTrap(TrapEditorPresenter p, Trap trap) { p.editorTrap = trap; }
    static AppContext getContext(TrapEditorPresenter p) { return p.context; }
    static TrackMapPresenter2 getMapPresenter(TrapEditorPresenter p) { return p.mapController; }
    static HomeNavigator getNavigator(TrapEditorPresenter p) { return p.navigator; }
    static EditorView getView(TrapEditorPresenter p) { return p.view; }
    static TrackSelection getTrackSelection(TrapEditorPresenter p) { return p.library; }
    static void setTrackSelection(TrapEditorPresenter p, TrackSelection library) { p.library = library; }
    static EditorState getEditorState(TrapEditorPresenter p) { return p.state; }
    static int getTrapIndex(TrapEditorPresenter p) { return p.currentTrapIndex; }
    static RecordingSession getCurrentSession(TrapEditorPresenter p) { return p.session; }
    /** While a track loads or a submission runs, the editing actions are hidden. */
    static boolean isEditLocked(TrapEditorPresenter p) { return p.loading; }
    static void setBusy(TrapEditorPresenter p, boolean busy) { p.loading = busy; }
    /** Only tracks kept in the local store can be locked, deleted or copied as they are. */
    static boolean isTrackEditable(TrapEditorPresenter p) { return p.isSaved(); }
    /** The launch arguments decide whether the track may be deleted and another one selected. */
    static boolean isTrackDeleteEnabled(TrapEditorPresenter p) { return p.trackDeleteEnabled; }
    static boolean isTrackSelectEnabled(TrapEditorPresenter p) { return p.trackSelectEnabled; }
    /**
     * Keeps the request only so that destroy can cancel it.
     */
    static void executeRequest(TrapEditorPresenter p, CancelHandle2 request) { p.loadTask = request; }
    /**
     * Opens with forceSync true, so the track ends up saved in the local store under its own id.
     */
    static void openTrack(TrapEditorPresenter p, TrackSelection library) { p.openLibrary(library, true); }
    /**
     * The five accessors below only switch editors: showTrackDetails to the info editor,
     * setDismissed to type, refresh to position, reload to rotation and applyChanges to width.
     */
    static void showTrackDetails(TrapEditorPresenter p) { p.switchToInfoEditor(); }
    static void setDismissed(TrapEditorPresenter p, boolean animate) { p.switchToTypeEditor(animate); }
    static void refresh(TrapEditorPresenter p) { p.switchToPositionEditor(); }
    static void reload(TrapEditorPresenter p) { p.switchToRotationEditor(true); }
    static void applyChanges(TrapEditorPresenter p) { p.switchToWidthEditor(true); }

    /** A change to the track's traps starts from the track view, with no trap selected. */
    static void beginEdit(TrapEditorPresenter p) { p.switchToTrackView(); }

    /** After a change to the track's traps, the map and the panels show the track again. */
    static void endEdit(TrapEditorPresenter p) {
        // The map is re-pointed at the track so a removed or added trap is drawn again.
        if (p.mapController != null)
            p.mapController.setLocation(p.track);
        p.view.refresh();
    }

    /**
     * Opens the trap editor on editorTrap. A new trap has no index yet, so committing it appends
     * it to the track; otherwise the commit replaces the trap at the current index.
     */
    static void setDirty(TrapEditorPresenter p, boolean newTrap) {
        // Dropping the index is what makes commitTrap append editorTrap instead of overwriting the
        // trap at the current index.
        if (newTrap)
            p.currentTrapIndex = Integer.MAX_VALUE;
        p.switchToTypeEditor(true);
    }

    /** Notes a successful submission of the current track to the online library in the log. */
    static void markSubmitted() { android.util.Log.i(TAG, "track submitted to the library"); }

    /**
     * These three let SliderModel work in table steps: decodeProgress turns a width into a step,
     * and encodeProgress turns a step back into a width.
     */
    static double[] getProgressLevels() { return trapWidths; }
    static float decodeProgress(double width) { return getWidthIndex(width); }
    static double encodeProgress(float index) { return getWidthAt(index); }
    //endregion

    //region SUPPORTING TYPES

    public interface EditorView {
        /**
         * Callbacks into the screen: refresh updates the controls, redraw the panels, and
         * setEditorMode switches the edit chrome, which the type editor turns off and the others
         * turn on.
         */
        void refresh();
        void redraw();
        void setEditorMode(boolean editMode);
        void showInfoPanel();
        void showTrackControls();
        void onTrapCommitted();
    }
    //endregion

    //region NESTED ACTIONS AND FIELD MODELS (bound by TrackEditorActivity)

public static final class UnidirectionalListener extends CheckableItem {
    private TrapEditorPresenter owner;

    public UnidirectionalListener(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isChecked() {
        return TrapEditorPresenter.getSelectedTrap(this.owner).uniDirectional;
    }

    @Override
    public void setChecked(boolean checked) {
        // Nothing happens while no working trap exists; the overlay update is skipped when the map
        // pane or its layer is missing.
        if (TrapEditorPresenter.getSelectedTrap(this.owner) != null) {
            TrapEditorPresenter.getSelectedTrap(this.owner).uniDirectional = checked;
            if (TrapEditorPresenter.getMapPresenter(this.owner) != null) {
                TrackMapPresenter2 mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
                if (mapPresenter.locationLayer != null) {
                    OverlayController overlay = mapPresenter.locationLayer;
                    if (overlay.selected != null) {
                        overlay.selected.update();
                    }
                }
            }
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }
}

/**
 * Text field for the working trap's name.
 */
public static final class TrapNameField extends TextField {
    private TrapEditorPresenter owner;

    public TrapNameField(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void setText(String text) {
        // Empty text is ignored, so the name can be changed but never cleared from here.
        if (text.length() > 0) {
            TrapEditorPresenter.getSelectedTrap(this.owner).mName = text;
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }

    @Override
    public String getText() {
        return TrapEditorPresenter.getSelectedTrap(this.owner) != null ? TrapEditorPresenter.getSelectedTrap(this.owner).mName : "";
    }

    @Override
    public InputType getInputType() {
        return InputType.TextCapSentencesAndAutoCorrect;
    }
}

/**
 * Slider for the working trap's bearing in whole steps 0..359; setProgress writes an encoded
 * bearing and recomputes the trap's bounds so the overlay redraws it turned.
 */
public static final class RotateSliderModel extends ProgressItem {
    private TrapEditorPresenter owner;

    public RotateSliderModel(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public float getMax() {
        return 359.0f;
    }

    @Override
    public float getProgress() {
        Trap trap = TrapEditorPresenter.getSelectedTrap(this.owner);
        // Negative bearings are shifted by 360000 before decoding, as saveState does; the decoded
        // value is then rounded and clamped into 0..359.
        return (float) Math.max(0L, Math.min(359L, Math.round(UnitTable.decodeScaled(trap.bearing >= 0 ? trap.bearing : trap.bearing + 360000))));
    }

    @Override
    public void setProgress(float progress) {
        if (TrapEditorPresenter.getSelectedTrap(this.owner) != null) {
            // The slider value is rounded before encoding, so the bearing only takes whole steps.
            TrapEditorPresenter.getSelectedTrap(this.owner).bearing = UnitTable.encodeInt((double) Math.round(progress));
            TrapEditorPresenter.getSelectedTrap(this.owner).updateBounds();
            if (TrapEditorPresenter.getMapPresenter(this.owner) != null) {
                TrackMapPresenter2 mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
                if (mapPresenter.locationLayer != null) {
                    OverlayController overlay = mapPresenter.locationLayer;
                    if (overlay.selected != null) {
                        overlay.selected.update();
                    }
                }
            }
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }
}

/**
 * Slider over the indices of trapWidths, not over widths; its maximum is 12 for the 13 entries.
 */
public static final class SliderModel extends ProgressItem {
    private TrapEditorPresenter owner;

    public SliderModel(TrapEditorPresenter presenter) {
        owner = presenter;
    }

    @Override
    public final float getMax() {
        return (float) (TrapEditorPresenter.getProgressLevels().length - 1);
    }

    @Override
    public final float getProgress() {
        // Decodes the stored width, then maps it to the first step at or above it; a width of 40
        // shows as step 4.
        return TrapEditorPresenter.decodeProgress(UnitTable.decodeScaled(TrapEditorPresenter.getSelectedTrap(owner).width));
    }

    @Override
    public final void setProgress(float progress) {
        if (TrapEditorPresenter.getSelectedTrap(owner) != null) {
            // The step is turned back into a table width and encoded, so a slider value of 3.6
            // stores width 50.
            TrapEditorPresenter.getSelectedTrap(owner).width = UnitTable.encodeInt(TrapEditorPresenter.encodeProgress(progress));
            TrapEditorPresenter.getSelectedTrap(owner).updateBounds();
            if (TrapEditorPresenter.getMapPresenter(owner) != null) {
                TrackMapPresenter2 mapPresenter = TrapEditorPresenter.getMapPresenter(owner);
                if (mapPresenter.locationLayer != null) {
                    OverlayController overlay = mapPresenter.locationLayer;
                    if (overlay.selected != null) {
                        overlay.selected.update();
                    }
                }
            }
            TrapEditorPresenter.getView(owner).refresh();
        }
    }
}

/**
 * Picker for the trap type, listing types in a fixed order that differs from their numbers.
 */
public static final class TypeLabelSource extends ChoiceField {
    private TrapEditorPresenter owner;
    /**
     * The picker's position-to-type table: positions 0..5 map to types 0, 1, 2, 3, 5, 4.
     */
    private List<Integer> order = new ArrayList<>();

    public TypeLabelSource(TrapEditorPresenter presenter) {
        this.owner = presenter;
        this.order.add(Integer.valueOf(0));
        this.order.add(Integer.valueOf(1));
        this.order.add(Integer.valueOf(2));
        this.order.add(Integer.valueOf(3));
        this.order.add(Integer.valueOf(5));
        this.order.add(Integer.valueOf(4));
    }

    @Override
    public List<String> getLabels() {
        List<String> list = new ArrayList<>();
        for (Integer value : this.order) {
            // Each label comes from the locale formatter, keyed by the type number, not by the
            // position.
            list.add(TrapEditorPresenter.getContext(this.owner).getLocaleFormatter().getStringById11(value.intValue()));
        }
        return list;
    }

    @Override
    public int getCount() {
        // Returns the picker position of the current type, so type 5 gives 4 and type 4 gives 5; a
        // type missing from the list gives -1 through List.indexOf.
        return this.order.indexOf(Integer.valueOf(TrapEditorPresenter.getSelectedTrap(this.owner).type));
    }

    @Override
    public void select(int i) {
        if (TrapEditorPresenter.getSelectedTrap(this.owner) != null) {
            // Maps the chosen position back to a type number: position 4 stores type 5.
            TrapEditorPresenter.getSelectedTrap(this.owner).type = this.order.get(i).intValue();
            if (TrapEditorPresenter.getMapPresenter(this.owner) != null) {
                TrackMapPresenter2 mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
                if (mapPresenter.locationLayer != null) {
                    OverlayController overlay = mapPresenter.locationLayer;
                    if (overlay.selected != null) {
                        overlay.selected.update();
                    }
                }
            }
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }
}

/**
 * Text field that writes the track's name straight onto the track, not onto a working copy; the
 * info editor's commit then stamps the change.
 */
public static final class TrackNameField extends TextField {
    private TrapEditorPresenter owner;

    public TrackNameField(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void setText(String text) {
        // Empty text is ignored, so the name cannot be cleared from this field.
        if (text.length() > 0) {
            TrapEditorPresenter.getCurrentTrack(this.owner).mName = text;
        }
    }

    @Override
    public String getText() {
        return TrapEditorPresenter.getCurrentTrack(this.owner) != null ? TrapEditorPresenter.getCurrentTrack(this.owner).mName : "";
    }

    @Override
    public InputType getInputType() {
        return InputType.TextCapSentencesAndAutoCorrect;
    }
}

/**
 * Text field for the track description, with the same direct write and empty-text rule as the name
 * field.
 */
public static final class TrackDescriptionField extends TextField {
    private TrapEditorPresenter owner;

    public TrackDescriptionField(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void setText(String text) {
        if (text.length() > 0) {
            TrapEditorPresenter.getCurrentTrack(this.owner).description = text;
        }
    }

    @Override
    public String getText() {
        return TrapEditorPresenter.getCurrentTrack(this.owner) != null ? TrapEditorPresenter.getCurrentTrack(this.owner).description : "";
    }

    @Override
    public InputType getInputType() {
        return InputType.TextCapSentencesAndAutoCorrect;
    }
}

/**
 * Opens the info editor for the current track.
 */
public static final class EditTrackAction extends Action2 {
    private TrapEditorPresenter owner;

    public EditTrackAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Shown only when no load is pending, a track exists, and the track is neither trapsLocked
        // nor has an id that TrapLine.isValidId accepts.
        return !TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
    }

    @Override
    public void execute(Object param) {
        if (TrapEditorPresenter.getCurrentTrack(this.owner) != null) {
            TrapEditorPresenter.showTrackDetails(this.owner);
        }
    }
}

/**
 * Lets the user pick a different track for the recording session; shown only when the launch
 * arguments allow it.
 */
public static final class SelectTrackAction extends Action2 {
    private TrapEditorPresenter owner;

    public SelectTrackAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return TrapEditorPresenter.isTrackSelectEnabled(this.owner);
    }

    @Override
    public boolean isEnabled() {
        // Disabled with no session, or when the session is read-only.
        return !(TrapEditorPresenter.getCurrentSession(this.owner) == null || TrapEditorPresenter.getCurrentSession(this.owner).session.readOnly);
    }

    @Override
    public void execute(Object param) {
        // Without a last recorded track, both values handed to the selection screen are NaN.
        double d2 = Double.NaN;
        if (TrapEditorPresenter.getCurrentSession(this.owner) != null) {
            double firstValue;
            double d;
            HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
            AppContext context = TrapEditorPresenter.getContext(this.owner);
            String str = TrapEditorPresenter.getCurrentSession(this.owner).session.directory;
            TrackSession session = TrapEditorPresenter.getCurrentSession(this.owner).getLastTrack();
            if (session != null) {
                // Values 7 and 8 of the last track's stats are passed as the two numbers for the
                // selection bundle.
                firstValue = session.stats.values.getDouble(7);
            } else {
                firstValue = Double.NaN;
            }
            TrackSession session2 = TrapEditorPresenter.getCurrentSession(this.owner).getLastTrack();
            if (session2 != null) {
                d = session2.stats.values.getDouble(8);
            } else {
                d = d2;
            }
            // Request code 5 routes the chosen library back to handleResult, which opens it.
            navigator.startPreferenceForResult(TrackTabsPresenter.createSelectionBundle(context, str, firstValue, d), 5);
        }
    }
}

/**
 * Starts editing the selected trap on a copy, so the stored trap changes only when the edit is
 * committed.
 */
public static final class EditTrapAction extends Action2 {
    private TrapEditorPresenter owner;

    public EditTrapAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return !TrapEditorPresenter.isEditLocked(this.owner) && (TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrack || TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrap) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
    }

    @Override
    public void execute(Object param) {
        // Outside the trap view the index is MAX_VALUE, getTrap is given that index, and nothing
        // opens when it returns null.
        Trap trap = TrapEditorPresenter.getCurrentTrack(this.owner).getTrap(TrapEditorPresenter.getTrapIndex(this.owner));
        if (trap != null) {
            TrapEditorPresenter.setSelectedTrap(this.owner, new Trap().copyFrom(trap));
            // Passing false keeps the current index, so commitTrap overwrites this trap instead of
            // appending.
            TrapEditorPresenter.setDirty(this.owner, false);
        }
    }
}

/**
 * Removes the selected trap from the track after the user confirms.
 */
public static final class DeleteTrapAction extends Action2 {
    final TrapEditorPresenter owner;

    public DeleteTrapAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Same visibility rule as EditTrapAction: unlocked, viewing a track or trap, with
        // traps editable.
        return !TrapEditorPresenter.isEditLocked(this.owner) && (TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrack || TrapEditorPresenter.getEditorState(this.owner) == TrapEditorPresenter.EditorState.ViewingTrap) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
    }

    @Override
    public void execute(Object param) {
        if (TrapEditorPresenter.getCurrentTrack(this.owner) != null) {
            final Trap trap = TrapEditorPresenter.getCurrentTrack(this.owner).getTrap(TrapEditorPresenter.getTrapIndex(this.owner));
            if (trap != null) {
                final TrapEditorPresenter presenter = this.owner;
                // The confirmation message is a preference format string filled in with the trap's
                // name.
                TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 3501, ""), String.format(TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 3502, ""), new Object[]{trap.mName}), new HomeNavigator.Callback() {
                    @Override
                    public void run2() {
                        // Switching to the track view first clears the index and the overlay
                        // selection, so nothing still points at the removed trap.
                        TrapEditorPresenter.beginEdit(presenter);
                        TrapLine track = TrapEditorPresenter.getCurrentTrack(presenter);
                        if (track.traps != null) {
                            // List.remove uses equals on the trap object taken before the dialog
                            // was shown.
                            track.traps.remove(trap);
                        }
                        FileNameResolver fileNameResolver = TrapEditorPresenter.getContext(presenter).getFileHelper().listeners;
                        TrapLine edited = TrapEditorPresenter.getCurrentTrack(presenter);
                        // Same bookkeeping as a commit: clear the cached center, stamp the time,
                        // flag the store and notify the selector with no single trap.
                        edited.centerLatitude = Double.NaN;
                        edited.centerLongitude = Double.NaN;
                        edited.modifiedTime = System.currentTimeMillis();
                        fileNameResolver.modified = true;
                        if (fileNameResolver.trapLineSelector != null) {
                            fileNameResolver.trapLineSelector.onTrapChanged(edited, null);
                        }
                        // Redraws the map and panels without the removed trap.
                        TrapEditorPresenter.endEdit(presenter);
                    }
                });
            }
        }
    }
}

/**
 * Creates a new trap at the map's current center and opens the type editor on it.
 */
public static final class AddTrapAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public AddTrapAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Hidden while loading, without a track, for the selection id 9223372036854775806, for ids
        // that TrapLine.isValidId accepts, or when the track is not in the local store.
        return !(TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id) || !TrapEditorPresenter.isTrackEditable(this.owner));
    }

    @Override
    public boolean isEnabled() {
        // Greyed out while the track's traps are locked.
        return TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
    }

    @Override
    public void execute(Object param) {
        double d = 0.0d;
        // Needs a map pane with a valid center coordinate, because the new trap is placed there.
        if (TrapEditorPresenter.getMapPresenter(this.owner) != null && ScaledCoordinate.isValid(TrapEditorPresenter.getMapPresenter(this.owner).mapView.getRenderer().getLatitude(), TrapEditorPresenter.getMapPresenter(this.owner).mapView.getRenderer().getLongitude())) {
            TrapEditorPresenter.setSelectedTrap(this.owner, TrapFactory.createTrap(TrapEditorPresenter.getContext(this.owner).getPrefs(), TrapEditorPresenter.getCurrentTrack(this.owner)));
            Trap newTrap = TrapEditorPresenter.getSelectedTrap(this.owner);
            TrackMapPresenter2 mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
            // Start with the map's current heading, or north when it is unknown
            if (mapPresenter.marker != null) {
                double heading = mapPresenter.marker.heading;
                if (!Double.isNaN(heading)) {
                    d = heading;
                }
            }
            // The heading read from the map marker, or 0 when there is no marker or its heading is
            // NaN, is encoded as the starting bearing.
            newTrap.bearing = UnitTable.encodeInt(d);
            Trap selectedTrap = TrapEditorPresenter.getSelectedTrap(this.owner);
            double latitude = TrapEditorPresenter.getMapPresenter(this.owner).mapView.getRenderer().getLatitude();
            double longitude = TrapEditorPresenter.getMapPresenter(this.owner).mapView.getRenderer().getLongitude();
            selectedTrap.centerLatitude = latitude;
            selectedTrap.centerLongitude = longitude;
            // Defaults are width 50 before encoding, type 4, one-directional and order value 0.
            // Type 4 is the last entry in TypeLabelSource's picker order.
            TrapEditorPresenter.getSelectedTrap(this.owner).width = UnitTable.encodeInt(50.0d);
            TrapEditorPresenter.getSelectedTrap(this.owner).type = 4;
            TrapEditorPresenter.getSelectedTrap(this.owner).uniDirectional = true;
            TrapEditorPresenter.getSelectedTrap(this.owner).orderValue = 0;
            // Leaving the trap view first clears any selected trap, and setDirty with true then
            // drops the index, so the commit appends.
            TrapEditorPresenter.beginEdit(this.owner);
            TrapEditorPresenter.setDirty(this.owner, true);
        }
    }
}

/**
 * Offers to submit the current track; the confirmed work is done by SubmitTrackCallback.
 */
public static final class SubmitTrackItem extends CheckableItem2 {
    final TrapEditorPresenter owner;

    public SubmitTrackItem(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final boolean isVisible() {
        // Shown for a track whose id TrapLine.isValidId rejects and whose selection id is not
        // 9223372036854775806.
        return !TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && TrapEditorPresenter.getTrackSelection(this.owner).trackId != 9223372036854775806L && !TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id);
    }

    @Override
    public final boolean isEnabled() {
        // Enabled only when logged in, with a modification time set and at least one primary and
        // one secondary trap.
        return TrapEditorPresenter.getContext(this.owner).getAccountSettings().loggedIn && TrapEditorPresenter.getCurrentTrack(this.owner) != null && TrapEditorPresenter.getCurrentTrack(this.owner).modifiedTime != null && TrapEditorPresenter.getCurrentTrack(this.owner).hasSecondaryTrap() && TrapEditorPresenter.getCurrentTrack(this.owner).hasPrimaryTrap();
    }

    @Override
    public final void execute(Object parameter) {
        AppContext env = TrapEditorPresenter.getContext(this.owner);
        HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
        CharSequence message = env.getPrefs().getString(10, 1707, "");
        CharSequence str = env.getPrefs().getString(10, 1708, "");

        // The dialog's title and message come from the preferences; the callback gets this item so
        // it can reach the presenter.
        navigator.askChoice(message.toString(), str.toString(), new SubmitTrackCallback(this));
    }
}

/**
 * Replaces the current track with a renamed copy added to the local store, so it can be edited as
 * the user's own.
 */
public static final class CopyTrackAction extends CheckableItem2 {
    final TrapEditorPresenter owner;

    public CopyTrackAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    /**
     * When editing is unlocked and a track is present, this is the exact complement of
     * DownloadAction.isVisible, so only one of the two shows.
     */
    @Override
    public boolean isVisible() {
        return !TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null
                && (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L
                || !TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id)
                || TrapEditorPresenter.isTrackEditable(this.owner));
    }

    @Override
    public boolean isEnabled() {
        // Example tracks cannot be copied.
        return !(TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getCurrentTrack(this.owner).example);
    }

    @Override
    public void execute(Object param) {
        final TrapEditorPresenter presenter = this.owner;
        TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 1702, ""), TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 1703, ""), new HomeNavigator.Callback() {
            @Override
            public void run2() {
                // From here on the presenter holds the copy, and the original is left as it was.
                TrapEditorPresenter.setEditedTrack(presenter, TrapLine.copy(TrapEditorPresenter.getCurrentTrack(presenter)));
                // The new name comes from a preference format string filled in with the old name.
                TrapEditorPresenter.getCurrentTrack(presenter).mName = String.format(TrapEditorPresenter.getContext(presenter).getPrefs().getString(10, 1704, ""), new Object[]{TrapEditorPresenter.getCurrentTrack(presenter).mName});
                TrapEditorPresenter.getContext(presenter).getFileHelper().listeners.add(TrapEditorPresenter.getCurrentTrack(presenter));
                // The selection is rebound to the copy's id so the visibility checks and saveState
                // refer to the copy.
                TrapEditorPresenter.setTrackSelection(presenter, TrackSelection.ofId(TrapEditorPresenter.getCurrentTrack(presenter).id));
                if (TrapEditorPresenter.getMapPresenter(presenter) != null) {
                    TrapEditorPresenter.getMapPresenter(presenter).setLocation(TrapEditorPresenter.getCurrentTrack(presenter));
                }
                TrapEditorPresenter.getView(presenter).refresh();
            }
        });
    }
}

/**
 * Each instance either locks or unlocks the track's traps; wantedState is the lock status on which
 * it is shown and acted on.
 */
public static final class LockTrackAction extends CheckableItem2 {
    private TrapEditorPresenter owner;
    /**
     * The lock status this instance shows for; execute sets trapsLocked to its opposite.
     */
    private boolean wantedState;

    public LockTrackAction(TrapEditorPresenter presenter, boolean z) {
        this.owner = presenter;
        this.wantedState = z;
    }

    @Override
    public boolean isEnabled() {
        // An unlocked track can only be locked once it has both a primary and a secondary trap; a
        // locked one can always be unlocked.
        return !TrapEditorPresenter.isEditLocked(this.owner) && TrapEditorPresenter.getCurrentTrack(this.owner) != null && ((TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id)) || (TrapEditorPresenter.getCurrentTrack(this.owner).hasSecondaryTrap() && TrapEditorPresenter.getCurrentTrack(this.owner).hasPrimaryTrap()));
    }

    @Override
    public boolean isVisible() {
        boolean z = false;
        if (!(TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id) || !TrapEditorPresenter.isTrackEditable(this.owner))) {
            // Visible only on saved tracks, when the lock status matches wantedState: the instance
            // built with false shows on an unlocked track and locks it.
            z = this.wantedState == (TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        // Writes the inverse of wantedState, which then hides this instance and shows its partner.
        TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked = !this.wantedState;
        TrapEditorPresenter.getView(this.owner).refresh();
    }
}

/**
 * Hands the track's center to the navigator.
 */
public static final class NavigateAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public NavigateAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return !(TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.isEditLocked(this.owner));
    }

    @Override
    public void execute(Object param) {
        HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
        TrapEditorPresenter.getCurrentTrack(this.owner);
        // The center comes from the track's getters, not from the NaN fields that commits write.
        navigator.setLocation(TrapEditorPresenter.getCurrentTrack(this.owner).getCenterLatitude(), TrapEditorPresenter.getCurrentTrack(this.owner).getCenterLongitude());
    }
}

/**
 * Shown only while the selection holds the id 9223372036854775806.
 */
public static final class SaveAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public SaveAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return !(TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getTrackSelection(this.owner).trackId != 9223372036854775806L);
    }

    @Override
    public void execute(Object param) {
        // Reopening with forceSync true saves the track to the local store and rebinds the
        // selection to its real id, which then hides this action.
        TrapEditorPresenter.openTrack(this.owner, TrapEditorPresenter.getTrackSelection(this.owner));
    }
}

/**
 * Shown for a track whose id TrapLine.isValidId accepts but which is not yet in the local store.
 */
public static final class DownloadAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public DownloadAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Hidden for the selection id 9223372036854775806, for saved tracks, and for ids that
        // isValidId rejects.
        return !(TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L || TrapEditorPresenter.isTrackEditable(this.owner) || !TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id));
    }

    @Override
    public void execute(Object param) {
        // Opening with a sync loads the track if needed and saves it locally, after which
        // isTrackEditable turns true.
        TrapEditorPresenter.openTrack(this.owner, TrapEditorPresenter.getTrackSelection(this.owner));
    }
}

/**
 * Serializes the whole track to JSON under "trackJson" and hands it to navigator.showInfo.
 */
public static final class ShareAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public ShareAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        return !(TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.isEditLocked(this.owner));
    }

    @Override
    public boolean isEnabled() {
        // Example tracks cannot be shared.
        return !(TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getCurrentTrack(this.owner).example);
    }

    @Override
    public void execute(Object param) {
        HomeNavigator navigator = TrapEditorPresenter.getNavigator(this.owner);
        AppContext context = TrapEditorPresenter.getContext(this.owner);
        TrapLine track = TrapEditorPresenter.getCurrentTrack(this.owner);
        KeyValueStore bundle = context.createEmptyBundleHolder();
        bundle.putString("trackJson", context.getFileHelper().createResult().toJson(track, TrapLine.class));
        navigator.showInfo(bundle);
    }
}

/**
 * Deletes the track from the local store; for an example track it only stops the example from
 * being shown.
 */
public static final class DeleteTrackAction extends CheckableItem2 {
    final TrapEditorPresenter owner;

    public DeleteTrackAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        // Needs a saved track, a selection id other than 9223372036854775806, and deletion allowed
        // by the launch arguments.
        return !(TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L || !TrapEditorPresenter.isTrackEditable(this.owner) || !TrapEditorPresenter.isTrackDeleteEnabled(this.owner));
    }

    @Override
    public void execute(Object param) {
        // The branch for ordinary tracks; example tracks fall through to the second dialog below.
        if (TrapEditorPresenter.getCurrentTrack(this.owner) == null || !TrapEditorPresenter.getCurrentTrack(this.owner).example) {
            final TrapEditorPresenter presenter = this.owner;
            TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 3501, ""), String.format(TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 3502, ""), new Object[]{TrapEditorPresenter.getCurrentTrack(this.owner).mName}), new HomeNavigator.Callback() {
                @Override
                public void run2() {
                    if (TrapEditorPresenter.getCurrentTrack(presenter) != null) {
                        FileNameResolver trackStore = TrapEditorPresenter.getContext(presenter).getFileHelper().listeners;
                        TrapLine track = TrapEditorPresenter.getCurrentTrack(presenter);
                        // The track leaves the store and the store is flagged modified, so the
                        // next pause writes the removal; the editor then closes.
                        trackStore.remove(track);
                        trackStore.modified = true;
                        TrapEditorPresenter.getNavigator(presenter).close();
                    }
                }
            });
            return;
        }
        final TrapEditorPresenter presenter = this.owner;
        TrapEditorPresenter.getNavigator(this.owner).askChoice(TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 1503, ""), TrapEditorPresenter.getContext(this.owner).getPrefs().getString(10, 1504, ""), new HomeNavigator.Callback() {
            @Override
            public void run2() {
                if (TrapEditorPresenter.getCurrentTrack(presenter) != null) {
                    // For an example track, the "generalShowExample" setting is turned off before
                    // the editor closes; the store is not changed.
                    TrapEditorPresenter.getContext(presenter).settings.setBoolean("generalShowExample", false);
                    TrapEditorPresenter.getNavigator(presenter).close();
                }
            }
        });
    }
}

/**
 * Opens the type editor without animating the map.
 */
public static final class DismissAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public DismissAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final void execute(Object arg) {
        // setDismissed calls switchToTypeEditor with the flag given here.
        TrapEditorPresenter.setDismissed(this.owner, false);
    }
}

/**
 * Opens the position editor through the refresh accessor.
 */
public static final class RefreshAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public RefreshAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final void execute(Object arg) {
        TrapEditorPresenter.refresh(this.owner);
    }
}

/**
 * Opens the rotation editor, with the map animating to the trap.
 */
public static final class ReloadAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public ReloadAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public final void execute(Object arg) {
        TrapEditorPresenter.reload(this.owner);
    }
}

/**
 * Opens the width editor, with the map animating to the trap.
 */
public static final class WidthAction extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public WidthAction(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public void execute(Object param) {
        TrapEditorPresenter.applyChanges(this.owner);
    }
}
    //endregion

    private  static char[] charTable;
    /**
     * When false, decodeString reads its int array instead of its char array; reverseMode is
     * checked first and takes precedence.
     */
    private  static boolean tableEnabled;
    /**
     * initTables sets this to true, so the byte array branch is the one used.
     */
    private  static boolean reverseMode;
    /**
     * Subtracted from every looked-up table entry.
     */
    private  static int charShift;

    /**
     * Rebuilds a string by walking one of three input arrays from its last element to its first;
     * each element, adjusted by offset, indexes charTable, and the entry minus charShift becomes
     * the next character.
     */
    private static String decodeString(int[] intData, int offset, byte[] byteData, char[] charData) {
        char[] table = charTable;
        int shiftValue = charShift;
        // In this branch the offset is added to each signed byte; the int and char arrays are not
        // read, which is why resume passes null for them.
        if (reverseMode) {
            int length = byteData.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++)
                result[i] = (char) (table[byteData[(length - 1) - i] + offset] - shiftValue);
            return new String(result);
        }
        // The int and char branches subtract the offset instead of adding it.
        if (!tableEnabled) {
            int length = intData.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++)
                result[i] = (char) (table[intData[(length - 1) - i] - offset] - shiftValue);
            return new String(result);
        }
        int length = charData.length;
        char[] result = new char[length];
        for (int i = 0; i < length; i++)
            result[i] = (char) (table[charData[(length - 1) - i] - offset] - shiftValue);
        return new String(result);
    }

    /**
     * Sets the shift, both mode flags and the lookup table that decodeString uses.
     */
    static void initTables() {
        charShift = 136;
        reverseMode = true;
        tableEnabled = true;
        charTable = new char[]{'\u00dc', '\u00fa', '\u00e9', '\u00eb', '\u00f3'};
    }

    static {
        // Runs once when the class is initialized, so the table is in place before resume can call
        // decodeString.
        initTables();
    }
}
