package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "My tracks" tab: the lines of the trap-line store by name, and the example tracks while the
 * "generalShowExample" setting is on (examples sort last).
 */
public final class TrackListPresenter extends BaseItem {
    private final List<TrackItem> items = new ArrayList<>();
    private final TagData tags = new TagData(null);
    private List<TrapLine> examples;

    public TrackListPresenter(TrackTabsPresenter owner, BaseItem.Callback callback) {
        super(owner, callback);
    }

    @Override
    public final TrackTabsPresenter.Tab getType() {
        return TrackTabsPresenter.Tab.MyTracks;
    }

    @Override
    public final boolean restoreState(KeyValueStore args, KeyValueStore state) {
        reloadItems();
        return true;
    }

    /** The store may have changed in the editor meanwhile, so the list is built again. */
    @Override
    public final void resume() {
        reloadItems();
        refresh();
    }

    @Override
    final void setLoading(boolean forceReload) {
        reloadItems();
        refresh();
    }

    private void reloadItems() {
        List<TrapLine> lines = new ArrayList<>(storage.getFileHelper().listeners.trapLines.byId.values());
        if (Boolean.TRUE.equals(storage.settings.values.get("generalShowExample"))) {
            // The bundled examples are read once per tab.
            if (examples == null) {
                examples = storage.getSyncManager().loadTracks();
            }
            lines.addAll(examples);
        }
        Collections.sort(lines, new TrapLine.TrapLineNameComparator());
        items.clear();
        for (TrapLine line : lines) {
            items.add(new TrackItem(this, line, null, null));
        }
    }

    @Override
    public final boolean isSelectable() {
        return items.size() > 0;
    }

    @Override
    public final boolean isExpanded() {
        return items.size() == 0;
    }

    @Override
    public final boolean isEmpty() {
        return false;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    @Override
    public final boolean isEnabled() {
        return false;
    }

    @Override
    public final TrackItem getItem(int index) {
        return items.get(index);
    }

    @Override
    public final int getItemType(int index) {
        return items.get(index).hasStop;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    final TagData getFilter() {
        return tags;
    }

    /** Every row here is a track; there are no group rows to open or close. */
    @Override
    protected final void bindItem(TrackItem item) {
    }
}
