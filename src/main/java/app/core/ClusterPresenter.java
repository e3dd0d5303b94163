package app.core;

import java.util.Collections;
import java.util.List;

public final class ClusterPresenter extends ViewContainer implements CountedTracker.Listener {
    // Grid size and alphabet used by decode()
    private static char gridSize = '\u0004';
    private static char[] alphabet = {};
    final boolean isRemote;
    Chart gaugeState;
    public TrackSession fragmentInfo;
    public ChannelDataSource sessionLoader;
    private Task<List<Clip>> listLoader;
    int clusterId;
    public GaugeList clusterList;
    public final AppContext appContext;
    final HomeNavigator messageBus;
    final ClusterListener listener;
    public GaugeConfig pendingItem;

    public ClusterPresenter(AppContext host, HomeNavigator bus, boolean remote, ClusterListener cb) {
        appContext = host;
        messageBus = bus;
        isRemote = remote;
        listener = cb;
    }

    public static KeyValueStore createSessionBundle(AppContext host, String uri, int fid, double time, double distance, int clusterId, int c1, int c2) {
        KeyValueStore b = host.createEmptyBundleHolder();
        b.putString("sessionPath", uri);
        if (fid != Integer.MAX_VALUE) {
            b.putInt("sessionFragmentId", fid);
        }
        if (!Double.isNaN(time)) {
            b.putDouble("time", time);
        }
        if (!Double.isNaN(distance)) {
            b.putDouble("distance", distance);
        }
        if (c1 != Integer.MAX_VALUE) {
            b.putInt("primaryVideoChannelId", c1);
        }
        if (c2 != Integer.MAX_VALUE) {
            b.putInt("secondaryVideoChannelId", c2);
        }
        b.putInt("clusterId", clusterId);
        return b;
    }

    @Override
    public boolean restoreState(KeyValueStore args, KeyValueStore sub) {
        RecordingSession feed = appContext.getFileHelper().helper.openSession(args.getString("sessionPath"));
        if (feed == null) {
            return false;
        }
        TrackSession fragment;
        if (args.containsKey("sessionFragmentId")) {
            int id = args.getInt("sessionFragmentId");
            fragment = feed.trackByIndex.get(id, null);
        } else if (feed.finishedTracks.size() > 0) {
            fragment = feed.finishedTracks.get(0);
        } else {
            fragment = feed.current;
        }
        if (fragment == null) {
            return false;
        }
        gaugeState = new Chart(feed);
        gaugeState.open(fragment.session.index, Double.NaN);
        if (gaugeState.sessionState == null) {
            return false;
        }
        if (args.containsKey("primaryVideoChannelId")) {
            Timeline2 m = gaugeState.sessionState.tooltipLayer.queue;
            int id = args.getInt("primaryVideoChannelId");
            if (m.currentIndex != id) {
                m.currentIndex = id;
                m.updateCurrentTrack();
                m.clearSelections();
            }
        }
        if (args.containsKey("secondaryVideoChannelId")) {
            Timeline2 m = gaugeState.sessionState.tooltipLayer.queue;
            int id = args.getInt("secondaryVideoChannelId");
            if (m.limit != id) {
                m.limit = id;
                m.updateCurrentTrack();
                m.clearSelections();
            }
        }
        fragmentInfo = gaugeState.sessionState.feed;

        sessionLoader = new ChannelDataSource(appContext, null, fragmentInfo, true, true, true, this);
        if (sub == null) {
            sub = args;
        }
        if (sub == null) {
            return false;
        }
        clusterId = sub.getInt("clusterId");
        clusterList = ClusterStore.load(appContext, clusterId, isRemote);
        gaugeState.clusters = clusterList;
        gaugeState.post(Chart.SessionEvent.GaugeCluster);
        SessionState state = gaugeState.sessionState;
        if (state != null && state.tooltipLayer != null) {
            AbstractThumbnailCache cache = appContext.getAnalyticsTracker();
            if (cache != null) {
                List<ProgramItem> list = state.feed.state.getRecordsForFile(null);
                TileManager mgr = state.tooltipLayer;
                List<Clip> segments = Timeline2.buildSegments(list, null, mgr.context.feed.session.index, mgr.context.getX());
                if (listLoader != null) {
                    listLoader.cancel();
                }
                state.tooltipLayer.updateFiles(null);
                if (segments.size() > 0) {
                    List<FileStore> xp = appContext.listStorageDirs();
                    Scheduler sched = cache.dispatcher;
                    AttachEntriesTask t = new AttachEntriesTask(cache, xp, segments);
                    Task<List<Clip>> task = new Task<>(sched);
                    task.action = t;
                    listLoader = task;
                    listLoader.subscribe(new Task.ResultCallback <List<Clip>>() {
                        @Override
                        public void onResult(List<Clip> arg, Exception ex) {
                            state.tooltipLayer.updateFiles(arg);
                        }
                    });
                }
            }
        }

        gaugeState.setMode(20);
        double pos = Double.NaN;
        if (sub.containsKey("time")) {
            pos = sub.getDouble("time", Double.NaN);
        } else if (sub.containsKey("distance")) {
            TrackSession frag = fragmentInfo;
            int trofs = fragmentInfo.threshold;
            double dist = sub.getDouble("distance", Double.NaN);
            CacheEntry store = frag.getStore();
            if (store != null) {
                pos = store.estimate(trofs, Integer.MAX_VALUE, 20, 2, dist);
            }
        }
        if (Double.isNaN(pos)) {
            pos = 0;
        }
        gaugeState.position = pos;
        return true;
    }

    @Override
    public KeyValueStore saveState() {
        KeyValueStore args = appContext.createEmptyBundleHolder();
        if (gaugeState.axis == 20) {
            args.putDouble("time", gaugeState.position);
        } else if (gaugeState.axis == 2) {
            args.putDouble("distance", gaugeState.position);
        }
        args.putInt("clusterId", clusterId);
        return args;
    }

    public static int readClusterId(KeyValueStore args) {
        return args.getInt("clusterId", 100);
    }

    @Override
    public void resume() {
        appContext.getNetworkClient().sendScreen(decode((byte) 119, new char[]{}, 12).intern());
    }

    @Override
    public void pause() {
        ClusterStore.save(appContext, clusterId, clusterList);
    }

    @Override
    public void destroy() {
        sessionLoader.close();
        if (listLoader != null) {
            listLoader.cancel();
        }
        if (gaugeState != null) {
            if (gaugeState.sessionState != null) {
                gaugeState.sessionState.close();
            }
            if (gaugeState.activeOverlay != null) {
                gaugeState.activeOverlay.close();
            }
            gaugeState = null;
        }
    }

    public final void reorderItem(final GaugeConfig item, boolean forward) {
        int pos = clusterList.gauges.indexOf(item);
        if (pos >= 0) {
            List<GaugeConfig> configs = clusterList.gauges;
            int togo = clusterList.getAdjacentIndex(pos, forward);
            if (togo >= 0) {
                Collections.swap(configs, pos, togo);
                clusterList.dirty = true;
            } else {
                pos = -1;
            }
        }
        gaugeState.post(Chart.SessionEvent.GaugeCluster);
        int togo = clusterList.getAdjacentIndex(pos, forward);
        if (togo < 0 || pos < 0) {
            return;
        }
        listener.onItemMoved(pos, togo);
    }

    public final void releaseCluster() {
        ClusterStore.save(appContext, clusterId, clusterList);
        KeyValueStore b = appContext.createEmptyBundleHolder();
        b.putInt("clusterId", clusterId);
        messageBus.save(b);
    }

    @Override
    public final HomeNavigator getMessageBus() {
        return messageBus;
    }

    @Override
    public final AppContext getAppContext() {
        return appContext;
    }

    @Override
    public final Chart getGaugeState() {
        return gaugeState;
    }

    @Override
    public int getPriority() {
        return 100;
    }

    @Override
    public final void onChanged(Signal data) {
        if (gaugeState == null) {
            return;
        }
        SessionState state = gaugeState.sessionState;
        if (state != null) {
            if (state.tooltipLayer == null) {
                return;
            }
            state.tooltipLayer.setConfig(data, false);
        }
    }

    @Override
    public ChartMode getRouteType() {
        return ChartMode.Route;
    }

    @Override
    public final boolean isInteractive() {
        return false;
    }

    @Override
    public void onFocusChanged(boolean focus) {
    }

    @Override
    public void onStatusChanged(int status) {
    }

    @Override
    public final void onRefresh() {
    }

    // Decodes character pairs through the grid cipher; an odd trailing char is only shifted.
    private static String decode(byte shift, char[] data, int length) {
        char[] table = alphabet;
        char size = gridSize;
        char[] out = new char[length];
        // The encoded text is not in the source: lost data decodes to an empty text
        if (data.length < length) {
            return "";
        }
        if (length % 2 != 0) {
            length--;
            out[length] = (char) (data[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                char first = data[i];
                char second = data[i + 1];
                if (first == second) {
                    out[i] = (char) (first - shift);
                    out[i + 1] = (char) (second - shift);
                    continue;
                }
                int firstRow = GridCipher.rowOf(first, size);
                int firstColumn = GridCipher.columnOf(first, size);
                int secondRow = GridCipher.rowOf(second, size);
                int secondColumn = GridCipher.columnOf(second, size);
                if (firstColumn == secondColumn) {
                    int nextFirstRow = GridCipher.next(firstRow, size);
                    int nextSecondRow = GridCipher.next(secondRow, size);
                    int firstIndex = GridCipher.cellIndex(nextFirstRow, firstColumn, size);
                    int secondIndex = GridCipher.cellIndex(nextSecondRow, secondColumn, size);
                    out[i] = table[firstIndex];
                    out[i + 1] = table[secondIndex];
                } else if (firstRow == secondRow) {
                    int nextFirstColumn = GridCipher.next(firstColumn, size);
                    int nextSecondColumn = GridCipher.next(secondColumn, size);
                    int firstIndex = GridCipher.cellIndex(firstRow, nextFirstColumn, size);
                    int secondIndex = GridCipher.cellIndex(secondRow, nextSecondColumn, size);
                    out[i] = table[firstIndex];
                    out[i + 1] = table[secondIndex];
                } else {
                    int firstIndex = GridCipher.cellIndex(firstRow, secondColumn, size);
                    int secondIndex = GridCipher.cellIndex(secondRow, firstColumn, size);
                    out[i] = table[firstIndex];
                    out[i + 1] = table[secondIndex];
                }
            }
        }
        return new String(out);
    }

    public interface ClusterListener {
        void onItemMoved(int pos, int togo);
        void onItemChanged(int pos, int togo);
        void onItemRemoved(int pos);
        void onItemSelected(int pos);
        void onDataRefreshed();
    }
}
