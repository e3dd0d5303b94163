/*
 * Shows the user's track library as group rows, one per tag that has tracks plus up to three
 * generated groups, which expand to show their tracks. setLoading fires a tags request and a
 * library request. Each callback stores its payload and rebuilds the groups from whatever tracks
 * and tags the fields hold at that moment, so the reply that arrives last builds with both.
 * Loading flags, login state and the row count decide which state method reports true. bindItem
 * splices track rows in or out and records opened group indices, which saveState and restoreState
 * carry across sessions.
 */
package app.core;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackListFragment extends BaseItem {
    private static final String TAG = TrackListFragment.class.getSimpleName();
    /**
     * The request handles are kept so that a newer load or destroy can cancel them. Each loading
     * flag stays true from when its request is issued until its callback runs.
     */
    private CancelHandle2 libraryRequest;
    private boolean libraryLoading;
    private CancelHandle2 tagsRequest;
    private boolean tagsLoading;
    /**
     * An empty list means no tracks are held yet, which makes setLoading fetch even when it is not
     * forced.
     */
    private List<TrapLine> libraryTracks = new ArrayList<>();
    /**
     * Starts as a tag set built from null with no entries. It is replaced only when a tags reply
     * succeeds.
     */
    private TagData tagData = new TagData(null);
    /**
     * visibleItems is the adapter's list: group rows, each followed by the track rows of an
     * expanded group. allItems holds only the group rows in display order, and openedGroups stores
     * indices into allItems.
     */
    private List<TrackItem> visibleItems = new ArrayList<>();
    private List<TrackItem> allItems = new ArrayList<>();
    private Set<Integer> openedGroups = new HashSet<>();

    public TrackListFragment(TrackTabsPresenter trackTabsPresenter, BaseItem.Callback callback) {
        super(trackTabsPresenter, callback);
    }

    @Override
    public final TrackTabsPresenter.Tab getType() {
        return TrackTabsPresenter.Tab.Library;
    }

    /**
     * Reads the opened group indices from the second store only. Without a saved entry, only group
     * 0 starts opened. The method always reports success.
     */
    @Override
    public boolean restoreState(KeyValueStore storeEntries, KeyValueStore storeEntries2) {
        List<Integer> singletonList;
        // Restore collapsed/expanded groups between sessions
        if (storeEntries2 != null && storeEntries2.containsKey("openedGroups")) {
            singletonList = storeEntries2.getIntList("openedGroups");
            openedGroups.clear();
            openedGroups.addAll(singletonList);
        } else {
            singletonList = Collections.singletonList(0);
            openedGroups.clear();
            openedGroups.addAll(singletonList);
        }
        return true;
    }

    /**
     * Resuming only refreshes the display; it never reloads data.
     */
    @Override
    public void resume() {
        refresh();
    }

    /**
     * Cancels any pending tags and library requests. The loading flags are left unchanged.
     */
    @Override
    public void destroy() {
        if (this.tagsRequest != null) {
            this.tagsRequest.cancel();
        }
        if (this.libraryRequest != null) {
            this.libraryRequest.cancel();
        }
    }

    /**
     * Writes openedGroups under the same key that restoreState reads.
     */
    @Override
    public KeyValueStore saveState() {
        // Save collapsed/expanded groups between sessions
        KeyValueStore entries = this.storage.createEmptyBundleHolder();
        entries.putIntList("openedGroups", openedGroups);
        return entries;
    }

    /**
     * Fetches only when the user is logged in and the load is either forced or no tracks are held
     * yet. Otherwise it only refreshes. Each new request cancels the previous one of its kind. The
     * two requests differ in their path, their payload class and their second boolean argument.
     */
    @Override
    public final void setLoading(boolean forceReload) {
        if ((forceReload || this.libraryTracks.size() == 0) && this.storage.getAccountSettings().loggedIn) {
            if (tagsRequest != null) {
                tagsRequest.cancel();
            }
            // This is set before subscribing, so the state methods report loading until the
            // callback clears the flag.
            tagsLoading = true;
            tagsRequest = storage.getDataRegistry().request(forceReload, false, ApiResponses.TagsPayload.class, "tag/list", null, 1209600L).subscribe(new Task.ResultCallback() {
                @Override
                public final void onResult(Object obj, Exception exc) {
                    // Process server packet
                    ApiResponses.TagsPayload payload = (ApiResponses.TagsPayload) obj;
                    // On failure, show the error if this load was explicitly requested
                    if (exc != null || payload.tags == null) {
                        String str = TrackListFragment.TAG;
                        if (exc != null) {
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(stringWriter);
                            exc.printStackTrace(printWriter);
                            printWriter.flush();
                        }
                        // An error is shown only on a forced reload. An unforced load fails
                        // silently but still ends loading below.
                        if (forceReload) {
                            TrackListFragment.this.dataStore.showError(exc);
                        }
                    } else { // Process the data if we got it
                        TrackListFragment.this.tagData = new TagData(payload.tags);
                        // Rebuild groups with the updated list of tags
                        visibleItems.clear();
                        allItems.clear();
                        // With no tracks yet, no groups are built. So a tags reply that beats the
                        // library reply leaves the list empty until the library callback rebuilds
                        // it with these tags.
                        if (libraryTracks.size() != 0) {
                            // Build a sorted list of tags
                            TagData tagData = TrackListFragment.this.tagData;
                            List<TagEntry> sortedTags = new ArrayList<>();
                            for (TagEntry tagEntry : tagData.entries.values()) {
                                sortedTags.add(tagEntry);
                            }
                            // The display order of tags comes from the tag data's own comparator.
                            Collections.sort(sortedTags, tagData.new TagComparator((byte) 0));
                            // Build groups with actual data
                            GroupBuilder groupBuilder = new GroupBuilder(libraryTracks);
                            groupBuilder.build();
                            // Pair each tag with its tracks
                            List<TagEntry> groupTags = new ArrayList<>();
                            List<List<TrapLine>> groupTracks = new ArrayList<>();
                            // Tags with no tracks are dropped, so no group is ever empty. Example:
                            // sorted tags A, B, C where only A and C have tracks, plus a non-empty
                            // groupOne, give the groups A, C, then the generated one.
                            for (TagEntry tag : sortedTags) {
                                long tagId = tag.tagId;
                                List<TrapLine> tracks = groupBuilder.tracksByTagId.get(tagId);
                                if (tracks != null && tracks.size() > 0) {
                                    groupTags.add(tag);
                                    groupTracks.add(tracks);
                                }
                            }
                            if (groupBuilder.groupOne != null && groupBuilder.groupOne.size() > 0) {
                                // Each generated group takes its title from prefs and is appended
                                // after all tag groups. The order is one, two, three, and each is
                                // added only if it is non-null and non-empty.
                                groupTags.add(new TagEntry(storage.getPrefs().getString(10, 1201, ""), "generated"));
                                groupTracks.add(groupBuilder.groupOne);
                            }
                            if (groupBuilder.groupTwo != null && groupBuilder.groupTwo.size() > 0) {
                                groupTags.add(new TagEntry(storage.getPrefs().getString(10, 1202, ""), "generated"));
                                groupTracks.add(groupBuilder.groupTwo);
                            }
                            if (groupBuilder.groupThree != null && groupBuilder.groupThree.size() > 0) {
                                groupTags.add(new TagEntry(storage.getPrefs().getString(10, 1203, ""), "generated"));
                                groupTracks.add(groupBuilder.groupThree);
                            }
                            // Create a group item for each tag
                            int min = Math.min(groupTracks.size(), groupTags.size());
                            // groupTags and groupTracks are always appended together, so min
                            // equals both sizes. Each group row goes into both lists, and no track
                            // rows are added here.
                            for (int i = 0; i < min; i++) {
                                TrackItem trackItem = new TrackItem(TrackListFragment.this, null, groupTags.get(i), groupTracks.get(i));
                                visibleItems.add(trackItem);
                                allItems.add(trackItem);
                            }
                        }
                    }
                    // The flag is cleared on success and on failure alike, then refresh redraws
                    // with the new state.
                    tagsLoading = false;
                    TrackListFragment.this.refresh();
                }
            });
            if (libraryRequest != null) {
                libraryRequest.cancel();
            }
            libraryLoading = true;
            libraryRequest = storage.getDataRegistry().request(forceReload, true, ApiResponses.TracksPayload.class, "track/library", null, 1209600L).subscribe(new Task.ResultCallback() {
                @Override
                public final void onResult(Object obj, Exception exc) {
                    // Process server packet
                    ApiResponses.TracksPayload payload = (ApiResponses.TracksPayload) obj;
                    // On failure, show the error if this load was explicitly requested
                    if (exc != null || payload.tracks == null) {
                        String str = TrackListFragment.TAG;
                        if (exc != null) {
                            StringWriter stringWriter = new StringWriter();
                            PrintWriter printWriter = new PrintWriter(stringWriter);
                            exc.printStackTrace(printWriter);
                            printWriter.flush();
                        }
                        if (forceReload) {
                            TrackListFragment.this.dataStore.showError(exc);
                        }
                    } else { // Process the data if we got it
                        // This runs the same rebuild as the tags callback. A non-empty track list
                        // stored here stops later unforced setLoading calls from fetching again.
                        TrackListFragment.this.libraryTracks = payload.tracks;
                        // Rebuild groups with the updated list of tracks
                        visibleItems.clear();
                        allItems.clear();
                        // The rebuild uses whatever tagData holds now. If the tags reply has not
                        // arrived, the tag set is still empty, so only generated groups can
                        // appear.
                        if (libraryTracks.size() != 0) {
                            // Build a sorted list of tags
                            TagData tagData = TrackListFragment.this.tagData;
                            List<TagEntry> sortedTags = new ArrayList<>();
                            for (TagEntry tagEntry : tagData.entries.values()) {
                                sortedTags.add(tagEntry);
                            }
                            Collections.sort(sortedTags, tagData.new TagComparator((byte) 0));
                            // Build groups with actual data
                            GroupBuilder groupBuilder = new GroupBuilder(libraryTracks);
                            groupBuilder.build();
                            // Pair each tag with its tracks
                            List<TagEntry> groupTags = new ArrayList<>();
                            List<List<TrapLine>> groupTracks = new ArrayList<>();
                            for (TagEntry tag : sortedTags) {
                                long tagId = tag.tagId;
                                List<TrapLine> tracks = groupBuilder.tracksByTagId.get(tagId);
                                if (tracks != null && tracks.size() > 0) {
                                    groupTags.add(tag);
                                    groupTracks.add(tracks);
                                }
                            }
                            if (groupBuilder.groupOne != null && groupBuilder.groupOne.size() > 0) {
                                groupTags.add(new TagEntry(storage.getPrefs().getString(10, 1201, ""), "generated"));
                                groupTracks.add(groupBuilder.groupOne);
                            }
                            if (groupBuilder.groupTwo != null && groupBuilder.groupTwo.size() > 0) {
                                groupTags.add(new TagEntry(storage.getPrefs().getString(10, 1202, ""), "generated"));
                                groupTracks.add(groupBuilder.groupTwo);
                            }
                            if (groupBuilder.groupThree != null && groupBuilder.groupThree.size() > 0) {
                                groupTags.add(new TagEntry(storage.getPrefs().getString(10, 1203, ""), "generated"));
                                groupTracks.add(groupBuilder.groupThree);
                            }
                            // Create a group item for each tag
                            int min = Math.min(groupTracks.size(), groupTags.size());
                            for (int i = 0; i < min; i++) {
                                TrackItem trackItem = new TrackItem(TrackListFragment.this, null, groupTags.get(i), groupTracks.get(i));
                                visibleItems.add(trackItem);
                                allItems.add(trackItem);
                            }
                        }
                    }
                    // The flag is cleared on both paths, so an error never leaves the tab stuck in
                    // loading.
                    libraryLoading = false;
                    TrackListFragment.this.refresh();
                }
            });
        }
        // Refresh also runs right away, so the loading state shows before either reply arrives.
        refresh();
    }

    /**
     * Exactly one of isEmpty, isEnabled, isExpanded and isSelectable is true at a time. isEmpty
     * means loading. isEnabled means idle and logged out. isExpanded means logged in with no
     * groups. isSelectable means logged in with groups. Once the first clause here rules out
     * loading, the second clause reduces to the login check.
     */
    @Override
    public final boolean isSelectable() {
        return !(this.tagsLoading || this.libraryLoading)
                && !(!(this.tagsLoading || this.libraryLoading) && !this.storage.getAccountSettings().loggedIn) && visibleItems.size() > 0;
    }

    /**
     * True while either request is outstanding.
     */
    @Override
    public final boolean isEmpty() {
        return this.tagsLoading || this.libraryLoading;
    }

    @Override
    public final boolean isVisible() {
        return false;
    }

    /**
     * True when neither request is pending and the user is logged out.
     */
    @Override
    public final boolean isEnabled() {
        return !(this.tagsLoading || this.libraryLoading)
                && !this.storage.getAccountSettings().loggedIn;
    }

    /**
     * Once loading has finished, a false isEnabled means the user is logged in. So this is true
     * for a logged-in library that produced no groups.
     */
    @Override
    public final boolean isExpanded() {
        return !(this.tagsLoading || this.libraryLoading) && !isEnabled() && visibleItems.size() == 0;
    }

    /**
     * The index is a position in visibleItems, which includes the rows of expanded tracks; it is
     * not an index into allItems.
     */
    @Override
    public final TrackItem getItem(int i) {
        return visibleItems.get(i);
    }

    @Override
    public final int getItemType(int i) {
        // Returns the row's hasStop value as its view type.
        return visibleItems.get(i).hasStop;
    }

    @Override
    public final int getItemCount() {
        return this.visibleItems.size();
    }

    @Override
    final TagData getFilter() {
        return this.tagData;
    }

    // Toggles a group item between expanded and collapsed
    @Override
    protected final void bindItem(TrackItem trackItem) {
        // Only group rows reach this method. selected marks an expanded group, whose track rows
        // start at the group's position plus one in visibleItems.
        int i;
        if (trackItem.selected) { // Collapse the group
            // Forget the group and remove its tracks from the visible list
            i = allItems.indexOf(trackItem);
            // openedGroups is a set of Integer, so remove drops the value i and does not remove by
            // position.
            if (i >= 0) {
                openedGroups.remove(i);
            }
            int indexOf = visibleItems.indexOf(trackItem);
            if (indexOf >= 0) {
                List<TrapLine> list = trackItem.upcomingStops;
                trackItem.selected = false;
                trackItem.selectedLine.onStopChanged();
                if (list != null) {
                    // The number of rows removed equals the size of upcomingStops. Example: a
                    // group at position 2 with 3 tracks removes positions 3 to 5 and reports a
                    // removed range starting at 3 with count 3.
                    visibleItems.subList(indexOf + 1, indexOf + 1 + list.size()).clear();
                    this.callback.onItemRangeRemoved(indexOf + 1, list.size());
                }
            }
        } else { // Expand the group
            // Remember the group and insert its tracks after the group item
            i = allItems.indexOf(trackItem);
            if (i >= 0) {
                openedGroups.add(i);
            }
            int i2 = visibleItems.indexOf(trackItem);
            if (i2 >= 0) {
                // Rows are inserted one at a time at i3, which advances after each insert so the
                // rows keep upcomingStops order. Each row holds one track and has no tag or group
                // list.
                int i3 = i2 + 1;
                trackItem.selected = true;
                trackItem.selectedLine.onStopChanged();
                for (TrapLine candidate : trackItem.upcomingStops) {
                    visibleItems.add(i3, new TrackItem(this, candidate, null, null));
                    i3++;
                }
                // The adapter is told about the whole inserted block once, after the list has been
                // updated.
                this.callback.onItemRangeInserted(i2 + 1, trackItem.upcomingStops.size());
            }
        }
    }
}
