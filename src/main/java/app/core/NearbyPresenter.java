package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Nearby" tab: the library's tracks around the position that the tabs presenter holds, nearest
 * first.
 */
public final class NearbyPresenter extends BaseItem {
    private final List<TrackItem> items = new ArrayList<>();
    private final TagData tags = new TagData(null);
    private CancelHandle2 request;
    private boolean loading;

    public NearbyPresenter(TrackTabsPresenter owner, BaseItem.Callback callback) {
        super(owner, callback);
    }

    @Override
    public final TrackTabsPresenter.Tab getType() {
        return TrackTabsPresenter.Tab.Nearby;
    }

    @Override
    public final boolean restoreState(KeyValueStore args, KeyValueStore state) {
        return true;
    }

    @Override
    public final void resume() {
        refresh();
    }

    @Override
    public final void destroy() {
        if (request != null) {
            request.cancel();
        }
    }

    /** Asks for the tracks near the held position, when there is one and a reload is due. */
    @Override
    final void setLoading(boolean forceReload) {
        final double latitude = getLatitude();
        final double longitude = getLongitude();
        if ((forceReload || items.size() == 0) && ScaledCoordinate.isValid(latitude, longitude)) {
            if (request != null) {
                request.cancel();
            }
            loading = true;
            request = storage.getFileHelper().geocoder.getNearbyTrapLines(latitude, longitude).subscribe(new Task.ResultCallback() {
                @Override
                public final void onResult(Object result, Exception error) {
                    @SuppressWarnings("unchecked")
                    List<TrapLine> lines = (List<TrapLine>) result;
                    if (error != null || lines == null) {
                        if (forceReload) {
                            dataStore.showError(error);
                        }
                    } else {
                        List<TrapLine> sorted = new ArrayList<>(lines);
                        Collections.sort(sorted, new TrapLine.DistanceComparator(latitude, longitude));
                        items.clear();
                        for (TrapLine line : sorted) {
                            items.add(new TrackItem(NearbyPresenter.this, line, null, null));
                        }
                    }
                    loading = false;
                    refresh();
                }
            });
        }
        refresh();
    }

    @Override
    public final boolean isSelectable() {
        return !loading && items.size() > 0;
    }

    /** A finished search around a known position that found nothing. */
    @Override
    public final boolean isExpanded() {
        return !loading && items.size() == 0 && ScaledCoordinate.isValid(getLatitude(), getLongitude());
    }

    @Override
    public final boolean isEmpty() {
        return loading || owner.loading;
    }

    /** No position is known (yet): the "no location" view shows. */
    @Override
    public final boolean isVisible() {
        return !loading && !owner.loading && !ScaledCoordinate.isValid(getLatitude(), getLongitude());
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
