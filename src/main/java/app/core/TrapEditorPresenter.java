package app.core;

import java.util.ArrayList;

/**
 * Presenter for viewing a trap line and editing its traps one at a time. Edits go into editorTrap,
 * and only commitTrap copies them into the track.
 */
public class TrapEditorPresenter extends Presenter implements OverlayController.Listener {

    static final String TAG = TrapEditorPresenter.class.getSimpleName();

    TrackSelection library;
    public TrapLine track;
    public EditorState state;
    /**
     * Integer.MAX_VALUE means no trap is selected. indexOfTrap returns the same value when a trap
     * is not found.
     */
    int currentTrapIndex;
    public Trap editorTrap;

    /**
     * Sorted ascending. getWidthIndex and getWidthAt hard-code its 13 entries, so keep those
     * bounds in step when changing it.
     */
    static final double[] trapWidths = new double[] {
            20, 25, 30, 35,         // 20-35
            50, 75, 100, 150, 200,  // 50-200
            250, 300, 350, 500      // 250-500
    };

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

    private CancelHandle2 pendingLoad;
    RecordingSession session;
    boolean trackSelectEnabled, trackDeleteEnabled;

    public boolean loading;

    // State
    TrackMapPresenter2 mapController;
    CancelHandle2 loadTask;
    TrackSelection tempLibrary;

    //region LIFECYCLE & ARGUMENTS

    public TrapEditorPresenter(AppContext context, HomeNavigator navigator, EditorView view) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
        library = new TrackSelection();
    }

    @Override
    public boolean restoreState(KeyValueStore args, KeyValueStore state) {
        if(args == null)
            return false;

        // Build base editor flags
        trackSelectEnabled = args.getBoolean("isTrackSelectEnabled", false);
        trackDeleteEnabled = args.getBoolean("isTrackDeleteEnabled", false);

        String sessionPath = args.getString("sessionPath");
        if(sessionPath != null)
            session = context.getDataManager().sessions.getSession(sessionPath);

        // With no saved state, the launch arguments are read as the state. So "libraryId" is also
        // read from the string that buildArgs serialised.
        if(state == null)
            state = args;

        if(state == null)
            return false;

        // Load library paths
        tempLibrary = null;
        if(state.containsKey("libraryId"))
            tempLibrary = context.getDataManager().getSerializer().deserialize(state.getString("libraryId"), TrackSelection.class);
        if(tempLibrary == null)
            tempLibrary = new TrackSelection();

        // valueOf throws IllegalArgumentException if a stored name no longer matches an enum
        // constant, so renaming a constant breaks restoring older saved state.
        this.state = (!state.containsKey("state")) ?
                EditorState.ViewingTrack :
                EditorState.valueOf(state.getString("state"));
        this.currentTrapIndex = state.getInt("currentTrapIndex", Integer.MAX_VALUE);

        // Restore current editor trap
        editorTrap = new Trap();
        // MAX_VALUE for bearing and width and NaN for the centre mark the field as unset when
        // nothing was saved.
        editorTrap.bearing = state.getInt("editorTrapBearing", Integer.MAX_VALUE);
        editorTrap.centerLatitude = state.getDouble("editorTrapCenterLatitude", Double.NaN);
        editorTrap.centerLongitude = state.getDouble("editorTrapCenterLongitude", Double.NaN);
        editorTrap.width = state.getInt("editorTrapWidth", Integer.MAX_VALUE);
        editorTrap.type = state.getInt("editorTrapType", 0);
        editorTrap.uniDirectional = state.getBoolean("editorTrapUnidirectional", true);
        editorTrap.orderValue = state.getInt("editorTrapOrderValue", 0);
        return true;
    }

    @Override
    public void resume() {
        context.getEventLog().record(decodeString(null, 127, new byte[]{-123, -124, -125, -126, -127}, null).intern());
    }

    @Override
    public void pause() {
        // Writes out the track files when the screen leaves the foreground.
        context.getDataManager().trackFiles.save();
    }

    @Override
    public void destroy() {
        session = null;
        if(mapController != null) {
            mapController.callbacks = this;
            if(mapController.locationLayer != null)
                mapController.locationLayer.listener = mapController.callbacks;
            mapController.setTrack(null);
        }
        // Cancels both outstanding loads, the one held in loadTask and the one started by
        // openLibrary.
        if(loadTask != null)
            loadTask.cancel();
        if(pendingLoad != null)
            pendingLoad.cancel();
    }

    @Override
    public KeyValueStore saveState() {
        KeyValueStore state = context.createStore();
        state.putString("libraryId", context.getDataManager().getSerializer().serialize(library, TrackSelection.class));
        state.putString("state", this.state.toString());
        state.putInt("currentTrapIndex", currentTrapIndex);

        // A negative bearing is stored shifted up by 360000, so -90000 is saved as 270000. The
        // MAX_VALUE unset marker is not negative and passes through unchanged.
        int bearing;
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
        // Request 5 returns a chosen library, which is reopened without syncing.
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

        KeyValueStore args = context.createStore();
        args.putString("libraryId", context.getDataManager().getSerializer().serialize(library, TrackSelection.class));
        args.putString("sessionPath", sessionPath);
        args.putBoolean("isTrackSelectEnabled", enableTrackSelect);
        args.putBoolean("isTrackDeleteEnabled", enableTrackDelete);
        return args;
    }

    /**
     * Reads the long that ensureLibraryId writes under "libraryId", not the serialised string that
     * buildArgs stores under the same key.
     */
    public static long getLibraryId(KeyValueStore args) {
        return args.getLong("libraryId");
    }

    // Index of the first width not below the given one, or the last index
    static float getWidthIndex(double width) {
        // Returns the first index whose width is not below the given one. For example, 40 gives 4
        // (width 50), 20 gives 0, and anything above 500 falls through to 12.
        for(int i = 0; i < 13; i++) {
            if(trapWidths[i] >= width)
                return i;
        }
        return 12.0F;
    }

    // Width for the rounded index, clamped to the table
    static double getWidthAt(float index) {
        // Math.round turns 3.6 into 4, which gives 50. Out-of-range indices are clamped, so -1
        // gives 20 and 20 gives 500.
        return trapWidths[Math.max(0, Math.min(12, Math.round(index)))];
    }
    //endregion

    //region TRACK & MAP CONTROLS

    boolean isSaved() {
        return track != null
                && context.getDataManager().trackFiles.localTracks.items.get(track.id) != null;
    }

    final void openLibrary(final TrackSelection library, final boolean forceSync) {
        // Lookup order: a track already held by the selection, then local track files, then the
        // session's candidates, then a remote load.
        if(library.track != null)
            applyTrack(library, library.track, forceSync);

        else {
            TrapLine localTrack = context.getDataManager().trackFiles.localTracks.items
                    .get(library.trackId);
            // The library is only kept when the local lookup succeeds.
            TrackSelection localLibrary = (localTrack == null) ? null : library;
            if(localTrack == null && session != null) {
                localTrack = session.trackStore.candidates.items.get(library.trackId);
                if(localTrack != null)
                    localLibrary = library;
            }
            if(localTrack != null)
                applyTrack(localLibrary, localTrack, forceSync);
            else {

                // loading is set before the async load and cleared in the callback whether it
                // fails or succeeds.
                loading = true;
                view.refresh();
                pendingLoad = context.getTrackService().loadTrack(library.trackId)
                        .then(new Callbacks.ResultCallback<TrackPayload>() {
                            @Override
                            public final void onResult(TrackPayload result, Exception error) {
                                if(error != null)
                                    navigator.showError(error);
                                else
                                    applyTrack(library, result.track, forceSync);
                                loading = false;
                                view.refresh();
                            }
                        });
            }
        }
    }

    private void applyTrack(final TrackSelection library, final TrapLine track, final boolean sync) {
        this.library = library;
        this.track = track;
        // When syncing, the track is saved locally and the library is replaced by one built from
        // the track id. The passed-in library is then no longer the one held.
        if(sync)
            syncTrackToLibrary();
        if(mapController != null)
            mapController.setLocation(this.track);
        view.refresh();
        // A trap selected in restored state can only be focused once its track has arrived.
        if(state == EditorState.ViewingTrap)
            focusTrap(false, currentTrapIndex);
    }

    private void syncTrackToLibrary() {
        navigator.setNotice(context.getStrings().getString(10, 1701, ""), false);
        context.getDataManager().trackFiles.saveTrack(track);
        library = TrackSelection.ofId(track.id);
    }

    private void ensureLibraryId() {
        if(track == null || library.trackId == 9223372036854775806L)
            return;
        KeyValueStore state = context.createStore();
        // Stores the track id as a long so the caller can read it back with getLibraryId.
        state.putLong("libraryId", track.id);
        navigator.save(state);
    }
    //endregion

    //region TRAP EDITOR STATE HANDLING

    final void focusTrap(boolean forceCenter, final int trapIndex) {
        if(track == null || mapController == null)
            return;

        Trap focusTrap = track.getTrap(trapIndex);
        if(focusTrap == null)
            return;

        // First pass: the selection is cleared and the camera moves. The move callback then
        // re-enters with forceCenter true to select the trap. Without a mapView the selection
        // stays cleared.
        if(!forceCenter) {
            currentTrapIndex = Integer.MAX_VALUE;
            view.refresh();

            final TrapEditorPresenter owner = this;
            final Trap _focusTrap = focusTrap;
            Runnable updateMode = new Runnable() {
                @Override
                public final void run() {
                    owner.focusTrap(true, trapIndex);
                }
            };

            if(mapController.mapView != null) {
                mapController.mapView
                        .getCamera().moveTo(_focusTrap.centerLatitude, _focusTrap.centerLongitude, updateMode);
            }
        }
        else {
            // Second pass: selects the trap and highlights it on the map.
            state = EditorState.ViewingTrap;
            currentTrapIndex = trapIndex;
            if(mapController.locationLayer != null)
                mapController.locationLayer.setCurrentNode(focusTrap);
            view.refresh();
        }
    }

    final void switchToTrackView() {
        state = EditorState.ViewingTrack;
        currentTrapIndex = Integer.MAX_VALUE;

        if(mapController != null && mapController.locationLayer != null) {
            if(mapController.locationLayer != null)
                mapController.locationLayer.setCurrentNode(null);
        }

        view.refresh();
    }

    final void switchToInfoEditor() {
        state = EditorState.TrackInfoEditor;
        view.showInfoPanel();
        view.redraw();
        view.refresh();
    }

    final void switchToTypeEditor(boolean animate) {
        state = EditorState.TrapEditorType;
        editorTrap.updateBounds();
        if(mapController != null)
            mapController.showCenter(editorTrap, false, animate);

        // Only the type editor turns edit mode off on the view.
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

    final void switchToPositionEditor() {
        state = EditorState.TrapEditorPosition;
        editorTrap.updateBounds();
        // Only the position editor passes true as the second showCenter argument.
        if(mapController != null)
            mapController.showCenter(editorTrap, true, true);

        view.setEditorMode(true);
        view.redraw();
        view.refresh();
    }

    public final void commitTrap() {

        Trap target = null;
        switch(state) {
            case TrapEditorType:
            case TrapEditorRotation:
            case TrapEditorPosition:
            case TrapEditorWidth:
                // With no selected index, or an index that no longer resolves, the edit is
                // appended as a new trap and becomes the selection.
                if(currentTrapIndex != Integer.MAX_VALUE)
                    target = track.getTrap(currentTrapIndex);

                Trap committed;
                if(target != null) {
                    target.copyFrom(editorTrap);
                    committed = target;
                }
                else {
                    committed = new Trap().copyFrom(editorTrap);
                    if(track.traps == null)
                        track.traps = new ArrayList<>();
                    track.traps.add(committed);
                    currentTrapIndex = track.indexOfTrap(committed);
                }

                FileNameResolver fileManager = context.getDataManager().trackFiles;
                // The track centre is reset to NaN after any trap change, and the file manager is
                // marked modified so the change is saved later.
                track.centerLatitude = Double.NaN;
                track.centerLongitude = Double.NaN;
                track.lastModified = System.currentTimeMillis();
                fileManager.modified = true;
                if(fileManager.listener != null)
                    fileManager.listener.onTrapChanged(track, committed);

                if(mapController != null)
                    mapController.clearCenter(target);

                view.onTrapCommitted();
                // Selects the committed trap, which switches the state back to ViewingTrap.
                focusTrap(true, currentTrapIndex);
                break;
            case TrackInfoEditor:
                fileManager = context.getDataManager().trackFiles;
                track.centerLatitude = Double.NaN;
                track.centerLongitude = Double.NaN;
                track.lastModified = System.currentTimeMillis();
                fileManager.modified = true;
                if(fileManager.listener != null)
                    fileManager.listener.onTrapChanged(track, null);

                state = EditorState.ViewingTrack;
                view.showTrackControls();
                view.refresh();
                break;
        }
    }

    public final boolean confirmBack() {
        // Returning false consumes the back press. In any editor state, back commits the edit
        // instead of leaving.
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
                commitTrap();
                return false;
        }
        return true;
    }
    //endregion

    //region TRAP EDITOR HANDLERS

    @Override
    public final void onNodeSelected(Trap trap) {
        int trapIndex = track.indexOfTrap(trap);
        // Traps that are not part of the current track are ignored.
        if(trapIndex == Integer.MAX_VALUE)
            return;

        // Map taps only change the selection while viewing, never during an edit.
        if(state != EditorState.ViewingTrack && state != EditorState.ViewingTrap)
            return;

        focusTrap(false, trapIndex);
    }

    @Override
    public final void onClear() {
        if(state != EditorState.ViewingTrap)
            return;

        switchToTrackView();
    }

    public final Trap getCurrentTrap() {
        // In every state except ViewingTrap this returns the editor copy, including while viewing
        // the whole track.
        if(state != EditorState.ViewingTrap)
            return editorTrap;

        if(track == null || currentTrapIndex == Integer.MAX_VALUE)
            return null;

        return track.getTrap(currentTrapIndex);
    }
    //endregion

    //region SUPPORTING TYPES

    public interface EditorView {
        void refresh();
        void redraw();
        void setEditorMode(boolean editMode);
        void showInfoPanel();
        void showTrackControls();
        void onTrapCommitted();
    }
    //endregion

    private  static char[] charTable;
    private  static boolean tableEnabled;
    private  static boolean reverseMode;
    private  static int charShift;

    /**
     * Builds each character from the table entry at its code plus or minus offset, minus
     * charShift, reading the input from last to first. Which array is read depends on the flags
     * that initTables sets.
     */
    private static String decodeString(int[] intData, int offset, byte[] byteData, char[] charData) {
        char[] table = charTable;
        int shiftValue = charShift;
        if (reverseMode) {
            int length = byteData.length;
            char[] result = new char[length];
            for (int i = 0; i < length; i++)
                result[i] = (char) (table[byteData[(length - 1) - i] + offset] - shiftValue);
            return new String(result);
        }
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

    static void initTables() {
        charShift = 136;
        reverseMode = true;
        tableEnabled = true;
        charTable = new char[]{'\u00dc', '\u00fa', '\u00e9', '\u00eb', '\u00f3'};
    }

    static {
        // Runs before any decodeString call, since decodeString reads these statics.
        initTables();
    }
}
