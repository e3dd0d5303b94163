/*
 * Builds and maintains the settings list for an analysis chart screen: channel rows grouped by
 * device type, then a chart options section, then a map options section, sorted before the
 * listener is told. On resume it rebuilds the list and registers with the chart session, so
 * Structure events rebuild it again; on pause it unregisters and, if the channel state was marked
 * ready, saves it as JSON in settings. Channel rows call back into load and unload, which edit the
 * session's channel state, assign axis codes and publish the state.
 */
package app.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public final class AnalysisGraphPresenter extends ItemListAdapter implements Chart.SessionListener, ChannelListItem.Provider {

    private final ItemListAdapter.ItemListener listener;
    private final Chart session;
    private final FormatSettings2 strings;
    private final ChartStyle palette;
    private ChartMode mode;
    /**
     * Saved channels that no layout row matched during the last buildChannels;
     * clearPendingSelections drops them from the session state on the next load or unload.
     */
    private final HashSet<ChannelConfig> pendingSelections;
    private final boolean premiumEnabled;
    private final boolean videoMarkersEnabled;
    private boolean comparisonEnabled;

    public AnalysisGraphPresenter(final ViewContainer screen, final HomeNavigator powerbox, final ItemListAdapter.ItemListener listener) {
        super(screen.getAppContext(), powerbox, listener);
        this.listener = listener;
        this.strings = this.appContext.getPrefs();
        this.mode = screen.getRouteType();
        this.session = screen.getGaugeState();
        // Decides which sources SourceIndex includes and whether comparison scaling offers three
        // codes under the premium key or two under the normal key.
        this.premiumEnabled = powerbox.isActive() || screen.isInteractive();
        this.videoMarkersEnabled = powerbox.isBusy() || screen.isInteractive();
        // Set once here, so comparison rows appear only in Lap and Sector modes.
        this.comparisonEnabled = (this.mode == ChartMode.Lap || this.mode == ChartMode.Sector);
        this.palette = this.appContext.createSessionRecorder();
        this.pendingSelections = new HashSet();
    }

    @Override
    public final void resume() {

        this.buildChannels();
        this.session.listeners.add(this);
        super.resume();
        // The screen name is produced at runtime by decodeString; intern returns the canonical
        // String instance for it.
        this.appContext.getNetworkClient().sendScreen(decodeString(17,
                new int[]{491478061, -486317277, 2070128686, -202532373, -1142759009, -1086784295, -988147176,
                1965752047, 1288416655, 961400527}).intern());
    }

    @Override
    public final void pause() {

        super.pause();
        this.session.listeners.remove(this);
        final ChannelState state = this.session.state;
        AppContext app = this.appContext;
        // Saves only when load, unload or clearPendingSelections marked the state changed;
        // clearing the flag first means a later pause with no edits writes nothing.
        if (state.ready) {
            state.ready = false;
            app.settings.setString("analysisGraphChannels", app.getFileHelper().createResult().toJson(state, ChannelState.class));
        }

    }

    public static BaseClient getAnalysisComponent(AppContext app) {
        return app.getFileHelper();
    }

    private void buildChannels() {
        this.items.clear();
        SourceIndex sources = new SourceIndex(this.session, FieldOrder.orderedIds, this.premiumEnabled);
        this.pendingSelections.clear();
        // Every saved channel starts as pending and is removed once a layout below matches it, so
        // whatever remains has no row.
        this.pendingSelections.addAll(this.session.state.items);
        int index = 0;
        for (DeviceInfo type : sources.keys) {
            Collection<DeviceChannel> layouts = sources.itemsByKey.get(type);
            // A device type with no layouts gets no header and does not use up a section index.
            if (layouts == null || layouts.size() <= 0) {

            }
            else {
                this.items.add(new TitledEntry(String.format(this.appContext.getPrefs().getString(10, 2807, ""), this.appContext.getPrefs().getTypeLabel(type.type)), index));
                // Maps each layout of this type to its saved ChannelConfig; a missing entry yields
                // null, so that row starts unloaded.
                AbstractMap layoutIndex = session.state.buildIndex(sources.sourceList, type);
                for (DeviceChannel layout : layouts) {
                    ChannelConfig channel = (ChannelConfig) layoutIndex.get(layout);
                    this.items.add(new ChannelListItem(this.appContext, this.palette, layout, channel, sources.sourcesByIndex.keySet(), sources.findSourceIds(type, layout), index, this));
                    this.pendingSelections.remove(channel);
                }
                index++;

            }
        }

        // Orders rows inside the options and map sections and grows only when a row is added; in
        // Lap mode with video markers the rows get 1 (X axis), 2 (comparison), 3 (scaling), 4
        // (video), then 5 and 6 for the two map rows.
        int nextItem = 1;
        // After the loop index equals the number of non-empty device types, so this section
        // follows every channel section.
        this.items.add(new TitledEntry(this.appContext.getPrefs().getString(10, 2808, ""), index));
        if (this.mode == ChartMode.Overview) {

        }
        else {
            // Codes and labels are parallel lists: code 2 pairs with channelName(2) and code 1
            // with channelName(1).
            final List labelCodes = Arrays.asList(2, 1);
            final List labels = Arrays.asList(this.appContext.getPrefs().channelName(2), this.appContext.getPrefs().channelName(1));
            this.items.add(new ChoiceItem(new SessionStore(this.appContext.settings, "analysisGraphAxisX"), this.strings.getString(10, 2803, ""), labelCodes, null, labels, index, nextItem++));

        }

        if (this.comparisonEnabled) {
            this.items.add(new CheckboxSetting(new SessionStore(this.appContext.settings, "analysisComparisonEnabled"), this.strings.getString(10, 2801, ""), this.strings.getString(10, 2802, ""), index, nextItem++));

        }
        else {

        }

        if (this.comparisonEnabled) {
            List scaleCodes;
            // Separate settings keys keep a stored value from the three-code list apart from the
            // two-code list.
            if (this.premiumEnabled) {
                scaleCodes = Arrays.asList(2, 1, 0);
            }
            else {
                scaleCodes = Arrays.asList(1, 0);
            }
            this.items.add(new ChoiceItem(new SessionStore(this.appContext.settings,
                    this.premiumEnabled ? "analysisComparisonScalingPremium" : "analysisComparisonScalingNormal"),
                    this.strings.getString(10, 2806, ""),
                    scaleCodes,
                    null,
                    this.resolveLabels(scaleCodes),
                    index,
                    nextItem++));


        }
        else {

        }

        // Video markers — not offered in overview mode
        switch (this.mode != ChartMode.Overview ? 1 : 0) {
            case 1:
                if (this.videoMarkersEnabled) {

                    this.items.add(new CheckboxSetting(new SessionStore(this.appContext.settings, "analysisGraphVideoMarkersEnabled"), this.strings.getString(10, 2804, ""), this.strings.getString(10, 2805, ""), index, nextItem++));

                }
                else {

                }
                break;
            default:
                break;
        }

        // Map settings section
        index++;
        this.items.add(new TitledEntry(this.appContext.getPrefs().getString(10, 2833, ""), index));
        final List mapAllowed = new ArrayList();
        // Map choices are the type-1 sources plus an untyped channel 0 entry appended last.
        mapAllowed.addAll(sources.getItemsFor(DeviceInfo.TYPE_1));
        mapAllowed.add(new DeviceChannel(DeviceInfo.UNTYPED, 0));

        // Route and Overview modes share the route markers key and defaultBounds; other modes use
        // the lap key with the smaller bounds.
        this.items.add(new ListSetting2(this, new SessionStore(this.appContext.settings,
                this.mode == ChartMode.Route || this.mode == ChartMode.Overview ? "analysisMapRouteMarkersChannel" : "analysisMapLapMarkersChannel"),
                mapAllowed,
                this.mode == ChartMode.Route || this.mode == ChartMode.Overview ? AppSettings.defaultBounds : AppSettings.defaultBoundsSmall,
                this.strings.getString(10, 2831, ""), index, nextItem++));


        this.items.add(new ListSetting2(this, new SessionStore(this.appContext.settings, "analysisMapPathChannel"), mapAllowed, AppSettings.defaultBoundsLarge, this.strings.getString(10, 2832, ""), index, nextItem++));


        // Sorted once every row is added, and the listener is notified once per rebuild.
        Collections.sort(this.items);
        this.listener.onItemsChanged();
    }

    /**
     * Labels come out in the codes' iteration order, so they line up index by index with the codes
     * list passed beside them.
     */
    private List<String> resolveLabels(final Collection<Integer> codes) {
        final List labels = new ArrayList();
        for (int code : codes) {
            labels.add(this.appContext.getPrefs().channelName(code));
        }

        return labels;
    }


    @Override
    public final void onPlayerEvent(final Chart.SessionEvent eventType) {
        // Only a Structure event rebuilds the list; every other event is ignored.
        switch (eventType) {
            case Structure:
                this.buildChannels();
                break;
            default:
                break;
        }

    }

    @Override
    public final ChannelConfig load(final DeviceChannel layout) {
        // Stale saved channels are removed first so their colors do not count as used codes below.
        this.clearPendingSelections();
        final ChannelState hardwareState = this.session.state;
        final HashSet<Integer> usedCodes = new HashSet<>();
        for (final ChannelConfig ch : hardwareState.items) {
            usedCodes.addAll(ch.colors);
        }
        // When no free code is found (result 0), code 2 is reused and the one loaded row already
        // holding 2 is unloaded to make room.
        int axisCode = IdRangeHelper.firstMissingCode(usedCodes);
        if (axisCode == 0) {
            axisCode = 2;
            for (final ListItem item : this.items) {
                if (!(item instanceof ChannelListItem)) {
                    continue;
                }
                final ChannelListItem channelItem = (ChannelListItem) item;
                final ChannelConfig channel = channelItem.loadedData;
                if (channel == null) {
                    continue;
                }
                // A channel with no colors counts as code 0, so it never matches the fallback code
                // 2.
                if ((channel.colors.size() > 0 ? channel.colors.get(0) : 0) != axisCode) {
                    continue;
                }
                // Marking ready makes the next pause persist the eviction, and the row listener is
                // told so its view shows the row unloaded.
                hardwareState.items.remove(channel);
                hardwareState.ready = true;
                channelItem.loadedData = null;
                if (channelItem.listenerRef != null) {
                    final ListItem.Listener listener = channelItem.listenerRef.get();
                    if (listener != null) {
                        listener.onItemChanged();
                    }
                }
                // Only the first row holding code 2 is evicted.
                break;
            }
        }

        final ChannelConfig newChannel = new ChannelConfig(layout).setColors(axisCode);
        hardwareState.items.add(newChannel);
        hardwareState.ready = true;
        this.session.publishState();
        return newChannel;
    }

    @Override
    public final void unload(final ChannelConfig channel) {
        this.clearPendingSelections();
        final ChannelState hardwareState = this.session.state;
        hardwareState.items.remove(channel);
        hardwareState.ready = true;
        // When one channel is left, the first other loaded row whose first color is not 2 is moved
        // to code 2; e.g. with channels on 2 and 1, unloading the 2 moves the remaining one to 2.
        if (this.session.state.items.size() == 1) {
            for (final ListItem item : this.items) {
                if (!(item instanceof ChannelListItem)) {
                    continue;
                }
                final ChannelListItem channelItem = (ChannelListItem) item;
                final ChannelConfig loadedChannel = channelItem.loadedData;
                if (loadedChannel != null && loadedChannel != channel &&
                        (loadedChannel.colors.size() > 0 ? loadedChannel.colors.get(0) : 0) != 2) {
                    loadedChannel.setColors(2);
                    if (channelItem.listenerRef != null) {
                        final ListItem.Listener listener = channelItem.listenerRef.get();
                        if (listener != null) {
                            listener.onItemChanged();
                        }
                    }
                    break;
                }
            }
        }

        // Published after all state edits so observers see the removal and any recoloring
        // together.
        this.session.publishState();
    }

    private void clearPendingSelections() {
        // The set is not emptied here, so each later load or unload repeats these removals until
        // buildChannels resets it.
        final Iterator<ChannelConfig> iterator = this.pendingSelections.iterator();
        while (iterator.hasNext()) {
            final ChannelConfig skipped = iterator.next();
            final ChannelState state = this.session.state;
            state.items.remove(skipped);
            state.ready = true;
        }

    }

    @Override
    public final void onSessionEvent(final Chart.SessionNotification notificationType, final SessionState newState) {
    }

    /**
     * Each int gives two chars, high 16 bits then low 16 bits; two ints form a four-char block
     * passed through BlockCipher2.process, and the output is cut to length, e.g. 10 ints give 20
     * chars and length 17 keeps the first 17.
     */
    private static String decodeString(int length, int[] data) {
        char[] out = new char[data.length * 2];
        // The cipher gets a copy of the keys on every call, so decodeKeys itself is never the
        // array passed to it.
        int[] keys = decodeKeys.clone();
        int i = 0;
        while (i < data.length) {
            char[] block = new char[4];
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            BlockCipher2.process(block, keys, false);
            out[i << 1] = block[0];
            out[(i << 1) + 1] = block[1];
            out[(i << 1) + 2] = block[2];
            out[(i << 1) + 3] = block[3];
            i += 2;
        }
        String result = new String(out, 0, length);
        return result;
    }

    private static int[] decodeKeys = { -32397585, 1141766450, 1511249269, 2028608222, 372367147, -1074117707, -1246771927, 1106070690, 1488971046, -8311465, -1939329576, 167758663, -630616702, 1975013792, 1481411766, 896136540, -320647765, -1579618398 };

}
