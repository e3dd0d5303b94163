package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Trap type picker. List positions map to type values through order, where 5 comes before 4.
 */
public final class TrapEditorPresenter$28 extends LabelSource {
    private TrapEditorPresenter owner;
    private List<Integer> order = new ArrayList<>();

    public TrapEditorPresenter$28(TrapEditorPresenter presenter) {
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
            list.add(TrapEditorPresenter.getContext(this.owner).getFormatter().formatTrapType(value.intValue()));
        }
        return list;
    }

    @Override
    public int getCount() {
        // Returns the position of the selected type, or -1 when that type is not in order.
        return this.order.indexOf(Integer.valueOf(TrapEditorPresenter.getSelectedTrap(this.owner).type));
    }

    @Override
    public void select(int i) {
        if (TrapEditorPresenter.getSelectedTrap(this.owner) != null) {
            // Positions map back through order: select(4) sets type 5, and type 4 is reported at
            // position 5.
            TrapEditorPresenter.getSelectedTrap(this.owner).type = this.order.get(i).intValue();
            if (TrapEditorPresenter.getMapPresenter(this.owner) != null) {
                MapPresenter mapPresenter = TrapEditorPresenter.getMapPresenter(this.owner);
                if (mapPresenter.overlay != null) {
                    MapOverlay overlay = mapPresenter.overlay;
                    if (overlay.renderer != null) {
                        overlay.renderer.update();
                    }
                }
            }
            TrapEditorPresenter.getView(this.owner).refresh();
        }
    }
}
