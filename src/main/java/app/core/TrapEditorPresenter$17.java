package app.core;

/**
 * Adds a new trap at the map center to a track whose traps are still editable.
 */
public final class TrapEditorPresenter$17 extends CheckableItem2 {
    private TrapEditorPresenter owner;

    public TrapEditorPresenter$17(TrapEditorPresenter presenter) {
        this.owner = presenter;
    }

    @Override
    public boolean isVisible() {
        boolean z = true;
        // Shown only for an unlocked, editable track whose id is not yet valid, outside selection
        // id 9223372036854775806.
        if (TrapEditorPresenter.isEditLocked(this.owner) || TrapEditorPresenter.getCurrentTrack(this.owner) == null || (TrapEditorPresenter.getTrackSelection(this.owner).trackId == 9223372036854775806L ? 1 : 0) != 0 || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id) || !TrapEditorPresenter.isTrackEditable(this.owner)) {
            z = false;
        }
        return z;
    }

    @Override
    public boolean isEnabled() {
        boolean z = false;
        if (TrapEditorPresenter.getCurrentTrack(this.owner) != null && !(TrapEditorPresenter.getCurrentTrack(this.owner).trapsLocked || TrapLine.isValidId(TrapEditorPresenter.getCurrentTrack(this.owner).id))) {
            z = true;
        }
        return z;
    }

    @Override
    public void execute(Object param) {
        double d = 0.0d;
        // Does nothing without a map presenter or with an invalid center coordinate, so a trap is
        // never placed at unusable coordinates.
        if (TrapEditorPresenter.getMapPresenter(this.owner) != null && ScaledCoordinate.isValid(TrapEditorPresenter.getMapPresenter(this.owner).mapView.getCenter().getLatitude(), TrapEditorPresenter.getMapPresenter(this.owner).mapView.getCenter().getLongitude())) {
            TrapEditorPresenter.setSelectedTrap(this.owner, TrapFactory.createTrap(TrapEditorPresenter.getContext(this.owner).getStrings(), TrapEditorPresenter.getCurrentTrack(this.owner)));
            Trap newTrap = TrapEditorPresenter.getSelectedTrap(this.owner);
            MapPresenter mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
            // Start with the map's current heading, or north when it is unknown
            if (mapPresenter.orientation != null) {
                double heading = mapPresenter.orientation.heading;
                if (!Double.isNaN(heading)) {
                    d = heading;
                }
            }
            // A NaN heading leaves d at 0, so the encoded bearing is always a number.
            newTrap.bearing = UnitTable.encodeInt(d);
            Trap selectedTrap = TrapEditorPresenter.getSelectedTrap(this.owner);
            double latitude = TrapEditorPresenter.getMapPresenter(this.owner).mapView.getCenter().getLatitude();
            double longitude = TrapEditorPresenter.getMapPresenter(this.owner).mapView.getCenter().getLongitude();
            selectedTrap.centerLatitude = latitude;
            selectedTrap.centerLongitude = longitude;
            // Defaults are width 50 before encoding, type 4, one-directional and order value 0.
            // Type 4 is the last entry in TrapEditorPresenter$28's picker order.
            TrapEditorPresenter.getSelectedTrap(this.owner).width = UnitTable.encodeInt(50.0d);
            TrapEditorPresenter.getSelectedTrap(this.owner).type = 4;
            TrapEditorPresenter.getSelectedTrap(this.owner).uniDirectional = true;
            TrapEditorPresenter.getSelectedTrap(this.owner).orderValue = 0;
            // beginEdit runs only after the trap is fully initialised. The editor is marked dirty
            // so the new trap counts as an unsaved change.
            TrapEditorPresenter.beginEdit(this.owner);
            TrapEditorPresenter.setDirty(this.owner, true);
        }
    }
}
