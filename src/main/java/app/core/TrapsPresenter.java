package app.core;

/**
 * The live screen's "add trap" page: adds a trap of the chosen type to the live session's track,
 * at the current position and facing the current course.
 */
public final class TrapsPresenter extends EditorPage {
    public interface View {
        void refreshButtons();
    }

    final AppContext context;
    final HomeNavigator navigator;
    final View view;

    public TrapsPresenter(AppContext context, HomeNavigator navigator, View view) {
        this.context = context;
        this.navigator = navigator;
        this.view = view;
    }

    @Override
    public final void resume() {
        view.refreshButtons();
    }

    /** The track of the live session, when one is selected. */
    final TrapLine getTrapLine() {
        RecordingSession session = context.getFileHelper().helper.activeSession;
        return session != null ? session.selector.trapLine : null;
    }

    /** The latest values of the live session's GPS (latitude 44, longitude 45, course 6). */
    final ValueCache getPosition() {
        RecordingSession session = context.getFileHelper().helper.activeSession;
        TrackSession current = session != null ? session.current : null;
        return current != null ? current.sampleTable.getBucket(current.threshold) : null;
    }

    /** Traps can be added to a track of the phone's own that is not locked, once a position is known. */
    final boolean canAddTrap() {
        TrapLine line = getTrapLine();
        ValueCache position = getPosition();
        return line != null && !line.trapsLocked && !TrapLine.isValidId(line.id) && position != null
                && ScaledCoordinate.isValid(position.getDouble(44), position.getDouble(45));
    }

    /** Adds the trap, keeps the track and closes the page. */
    final void addTrap(int type) {
        if (!canAddTrap()) {
            return;
        }
        TrapLine line = getTrapLine();
        ValueCache position = getPosition();
        double course = position.getDouble(6);
        Trap trap = TrapFactory.createTrap(context.getPrefs(), line);
        trap.type = type;
        trap.centerLatitude = position.getDouble(44);
        trap.centerLongitude = position.getDouble(45);
        trap.bearing = UnitTable.encodeInt(Double.isNaN(course) ? 0.0d : course);
        trap.width = UnitTable.encodeInt(50.0d);
        trap.uniDirectional = true;
        trap.updateBounds();
        if (line.traps == null) {
            line.traps = new java.util.ArrayList<>();
        }
        line.traps.add(trap);
        // As in the track editor: the centre is worked out again and the store is told.
        line.centerLatitude = Double.NaN;
        line.centerLongitude = Double.NaN;
        line.modifiedTime = System.currentTimeMillis();
        FileNameResolver store = context.getFileHelper().listeners;
        store.modified = true;
        if (store.trapLineSelector != null) {
            store.trapLineSelector.onTrapChanged(line, trap);
        }
        store.save();
        navigator.close();
    }
}
