package app.core;

public abstract class BaseItem extends EditorPage {

    protected final TrackTabsPresenter owner;

    protected final HomeNavigator dataStore;
    protected final AppContext storage;
    protected final Callback callback;

    public BaseItem(TrackTabsPresenter owner, Callback callback) {
        this.owner = owner;
        this.callback = callback;
        this.storage = owner.app;
        this.dataStore = owner.view;
        TrackTabsPresenter.Tab tab = getType();
        this.owner.tabControllers.put(tab, this);
    }

    public final AppContext getStorage() {
        return storage;
    }

    final double getLatitude() {
        return owner.latitude;
    }

    final double getLongitude() {
        return owner.longitude;
    }

    public final void handleEvent(TrackItem item) {
        switch (item.hasStop) {
            case 1:
                TrapLine trapLine = item.stop;
                TrackTabsPresenter owner = this.owner;

                boolean savedPositions = getType() != TrackTabsPresenter.Tab.Library;

                if (owner.doSelect) {

                    KeyValueStore result = owner.app.createEmptyBundleHolder();
                    result.putLong("libraryId", trapLine.id);

                    owner.view.save(result);
                    owner.view.close();
                } else {
                    TrackSelection entry;
                    if (savedPositions && TrapLine.isValidId(trapLine.id)) {
                        entry = TrackSelection.ofTrapLine(trapLine);
                    } else {
                        entry = TrackSelection.ofId(trapLine.id);
                    }

                    KeyValueStore args = TrapEditorPresenter.buildArgs(owner.app, entry, null, false, true);
                    owner.view.validatePreference(args);
                }
                break;

            case 0:
                bindItem(item);
                break;
        }
    }

    public final void refresh() {
        callback.onDataChanged();
        callback.onRefresh();
        owner.tabSelector.reload();
    }

    public abstract boolean isExpanded();

    public abstract boolean isSelectable();

    public abstract boolean isVisible();

    public abstract int getItemCount();

    public abstract boolean isEmpty();

    public abstract TrackItem getItem(int index);

    public abstract int getItemType(int index);

    public abstract boolean isEnabled();

    protected abstract void bindItem(TrackItem item);

    public abstract TrackTabsPresenter.Tab getType();

    abstract void setLoading(boolean loading);

    abstract TagData getFilter();

    public interface Callback {

        void onItemRangeInserted(int start, int count);

        void onItemRangeRemoved(int start, int count);

        void onDataChanged();

        void onRefresh();
    }

}
