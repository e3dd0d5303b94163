/*
 * Turns one row of a video-session file list into the item, action-provider and per-channel
 * action-factory objects that a list UI reads. The row's data lives in a mutable QueryBuilder
 * shared with the VideoSessionPresenter's item lists: its transfer, viewport, record, file and
 * folder, plus the ApiSession it returns for the controller's app and session. Titles, status text
 * and overlay flags are recomputed from that state on every call. Each action getter returns a
 * fresh anonymous CheckableItem2 or Action2. Their isVisible and isEnabled read the same state,
 * and their execute methods change controller requests, session videos or the row, then notify the
 * optional listener. refresh rebuilds the transfer from the file, and setViewport stores what the
 * viewport loader produced.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * getActions and getActionFactory both return this instance, so one object serves as the list
 * item, its action provider and the factory for per-channel actions.
 */
public final class FileRow
        implements ThumbnailItem, ActionProvider, Factory {
    /**
     * Shared presenter whose app, session, requests, item lists and storage id are read by the
     * getters and overwritten by several actions.
     */
    final VideoSessionPresenter controller;
    /**
     * Row model shared with the controller's items and sourceItems lists; select looks it up in
     * those lists by identity or equality, so it must stay the same instance.
     */
    final QueryBuilder state;

    /**
     * May be null, so every notification below checks it before calling.
     */
    ThumbnailItem.ItemCallback listener;

    public FileRow(VideoSessionPresenter controller,
                         QueryBuilder state,
                         ThumbnailItem.ItemCallback listener) {
        this.controller = controller;
        this.state = state;
        this.listener = listener;
    }

    /**
     * True only when a viewport with labels shown has loaded and either no transfer exists or the
     * transfer has status 4. It feeds hasOverlay, the status text and the visibility of action
     * four.
     */
    final boolean isDownloadBlocked() {
        return state.viewport != null
                && state.viewport.showLabels
                && (state.transfer == null || state.transfer.status == 4);
    }

    /**
     * A flagged record counts as unresolved only while its filename is null or keeps the
     * "unresolved_" prefix. For example, "unresolved_3" gives true, while "clip.mp4" gives false
     * even with needsResolving set.
     */
    private boolean hasUnresolvedSource() {
        return state.record != null
                && state.record.needsResolving
                && (state.record.filename == null
                || state.record.filename.startsWith("unresolved_"));
    }

    /**
     * Folder rows never report resolving. For file rows this is isComplete plus an unresolved
     * source. buildStatusText tests it before isComplete, so such a row shows the resolving text
     * rather than the completed one.
     */
    private boolean isResolving() {
        if (state.folder != null) return false;
        ApiSession conn =
                state.getApiSession(controller.app, controller.session);
        return conn != null
                && conn.isConnected()
                && conn.getCount() == 0
                && hasUnresolvedSource();
    }

    /**
     * Needs no connection at all. buildStatusText reaches it only after isResolving failed, so it
     * covers unresolved records that carry a uuid while the session is absent, disconnected or
     * busy.
     */
    private boolean canRetryResolve() {
        return state.folder == null
                && hasUnresolvedSource()
                && state.record != null
                && state.record.garminUuid != null;
    }

    /**
     * Idle means a connected session whose count is zero. A missing or disconnected session makes
     * both this and isInProgress false.
     */
    final boolean isComplete() {
        ApiSession conn =
                state.getApiSession(controller.app, controller.session);
        return conn != null
                && conn.isConnected()
                && conn.getCount() == 0;
    }

    /**
     * The non-zero counterpart of isComplete. The session is fetched from state again on each call
     * rather than cached.
     */
    final boolean isInProgress() {
        ApiSession conn =
                state.getApiSession(controller.app, controller.session);
        return conn != null
                && conn.isConnected()
                && conn.getCount() != 0;
    }

    @Override
    public boolean isExpanded() {
        return state.expanded;
    }

    @Override
    public void refresh() {
        // The local copy shadows the field. It is the same object, so the assignments below still
        // update the shared row state.
        QueryBuilder state = this.state;
        AppContext app = controller.app;

        // A null file clears any previous transfer, which lets hasViewport and the status text
        // fall through to their later branches.
        if (state.file != null) {
            state.transfer = app.getBillingClient().createStatus(state.file);
        } else {
            state.transfer = null;
        }
    }

    @Override
    public Task<ViewportState> getViewportLoader() {
        AppContext app = controller.app;
        AbstractThumbnailCache cache = app.getAnalyticsTracker();
        // Folder rows load a viewport from their own folder only; file rows search all of the
        // controller's groups.
        List files = this.state.folder != null ? Collections.singletonList(this.state.folder) : controller.groups;
        // May be null for folder rows; the task receives it unchanged.
        CacheSource source = this.state.file;
        Scheduler scheduler = cache.dispatcher;
        ViewportStateTask callback = new ViewportStateTask(cache, files, source);
        // The task runs on the cache's dispatcher, and its action is assigned after construction.
        Task<ViewportState> future = new Task<ViewportState>(scheduler);
        future.action = callback;
        return future;
    }

    @Override
    public void setViewport(ViewportState viewportState) {
        // The state is updated before the listener is told, so a redraw triggered by the callback
        // already sees the new viewport.
        this.state.applyChange(viewportState);
        if (this.listener != null) {
            this.listener.onLoadStateChanged();
        }
    }

    @Override
    public boolean hasViewport() {
        // True only while neither a transfer nor a viewport is known, which is also when
        // buildStatusText uses its "no viewport" string.
        return state.transfer == null
                && state.viewport == null;
    }

    @Override
    public boolean hasImage() {
        return state.viewport != null && state.viewport.showGrid;
    }

    @Override
    public Task<PixelBuffer>
    getImageLoader() {
        // Rows without a file get no loader, so callers must accept null.
        return state.file != null
                ? controller.app.getAnalyticsTracker().loadThumbnailAsync(state.file)
                : null;
    }

    @Override
    public int getRotation() {
        // Only the record's flipped flag matters: flipped gives 180, otherwise 0. Action nine
        // toggles that flag.
        return state.record != null
                && state.record.isFlipped ? 180 : 0;
    }

    @Override
    public String getTitle() {
        // Unresolved records show a fixed preference string instead of a placeholder filename.
        // Otherwise the title is the file name, or null when the row has no file.
        if (hasUnresolvedSource()) {
            FormatSettings2 fmt2 = controller.app.getPrefs();
            return fmt2.getString(10, 639, "");
        }
        return state.file != null ? state.file.getName() : null;
    }

    @Override
    public String getThumbnailText(boolean secondary) {
        // Passing hasSize=true means the thumbnail never shows byte counts for an active transfer,
        // only the percentage when one is available.
        return buildStatusText(secondary, true);
    }

    @Override
    public boolean hasOverlay() {
        // The overlay appears for blocked file rows, or while a transfer exists whose status is
        // anything other than 4.
        return (state.folder == null && isDownloadBlocked())
                || (state.transfer != null && state.transfer.status != 4);
    }

    /**
     * Maps the connection count to a preference string: counts 1–6, 8 and 9 each have one. Count 3
     * also formats in the root id. A null connection, count 7 or any other count yields an empty
     * string.
     */
    private String getStateLabel(ApiSession conn) {
        String color = "";
        if (conn != null) {
            switch (conn.getCount()) {
                case 1:
                    FormatSettings2 fmt = controller.app.getPrefs();
                    color = fmt.getString(10, 631, "");
                    break;
                case 2:
                    FormatSettings2 fmt1 = controller.app.getPrefs();
                    color = fmt1.getString(10, 628, "");
                    break;
                case 3:
                    FormatSettings2 fmt2 = controller.app.getPrefs();
                    String rootPath = conn.getRootId();
                    color = String.format(fmt2.getString(10, 629, ""), rootPath);
                    break;
                case 4:
                    FormatSettings2 fmt3 = controller.app.getPrefs();
                    color = fmt3.getString(10, 630, "");
                    break;
                case 5:
                    FormatSettings2 fmt4 = controller.app.getPrefs();
                    color = fmt4.getString(10, 632, "");
                    break;
                case 6:
                    FormatSettings2 fmt5 = controller.app.getPrefs();
                    color = fmt5.getString(10, 633, "");
                    break;
                case 8:
                    FormatSettings2 fmt6 = controller.app.getPrefs();
                    color = fmt6.getString(10, 634, "");
                    break;
                case 9:
                    FormatSettings2 fmt7 = controller.app.getPrefs();
                    color = fmt7.getString(10, 635, "");
                    break;
                default:
                    break;
            }
        }
        return color;
    }

    /**
     * Picks the first matching case in a fixed priority: transfer status, then missing viewport,
     * blocked download, existing file, resolving, retry, idle session, busy session, and finally a
     * fallback. Reordering these branches changes which string wins when several conditions hold
     * together.
     */
    private String buildStatusText(boolean hasLocalFile, boolean hasSize) {
        String text = "";
        // While a transfer exists, its status alone decides the text. Statuses other than 0–4
        // return an empty string.
        if (state.transfer != null) {
            switch (state.transfer.status) {
                case 3:
                    FormatSettings2 fmt = controller.app.getPrefs();
                    text = fmt.getString(10, 607, "");
                    break;
                case 2:
                    FormatSettings2 fmt1 = controller.app.getPrefs();
                    text = fmt1.getString(10, 608, "");
                    boolean hasSizeInfo = false;
                    // For example, with hasSize false, 1048576 bytes completed and a length of
                    // 4194304, both formatted sizes are appended as "done / total". A length of
                    // Long.MAX_VALUE appends only the completed size.
                    if (!hasSize && state.transfer.bytesCompleted > 0L) {
                        text += " " + controller.app.getLocaleFormatter().formatSize(state.transfer.bytesCompleted);
                        if (state.transfer.length != Long.MAX_VALUE) {
                            text += " / " + controller.app.getLocaleFormatter().formatSize(state.transfer.length);
                        }
                        hasSizeInfo = true;
                    }
                    // The percentage is used only when no byte sizes were added. A progress of
                    // 0.37 becomes " 37%", and Locale.US keeps the digits and decimal handling
                    // fixed regardless of the device locale.
                    if (!hasSizeInfo && state.transfer.hasProgress()) {
                        text += String.format(Locale.US, " %.0f%%", state.transfer.getProgress() * 100f);
                    }
                    break;
                case 4:
                    // Failure reasons 1 and 2 have their own strings; every other reason shares a
                    // default.
                    switch (state.transfer.failureReason) {
                        case 1:
                            FormatSettings2 fmt2 = controller.app.getPrefs();
                            text = fmt2.getString(10, 610, "");
                            break;
                        case 2:
                            FormatSettings2 fmt3 = controller.app.getPrefs();
                            text = fmt3.getString(10, 609, "");
                            break;
                        default:
                            FormatSettings2 fmt4 = controller.app.getPrefs();
                            text = fmt4.getString(10, 611, "");
                            break;
                    }
                    break;
                case 0:
                case 1:
                    FormatSettings2 fmt5 = controller.app.getPrefs();
                    text = fmt5.getString(10, 606, "");
                    break;
                default:
                    break;
            }
        } else if (state.viewport == null) {
            FormatSettings2 fmt6 = controller.app.getPrefs();
            text = fmt6.getString(10, 612, "");
        } else if (state.folder == null && isDownloadBlocked()) {
            FormatSettings2 fmt7 = controller.app.getPrefs();
            text = fmt7.getString(10, 613, "");
        } else if (state.file != null && state.file.exists()) {
            if (hasLocalFile) {
                FormatSettings2 fmt8 = controller.app.getPrefs();
                text = fmt8.getString(10, 615, "");
            } else {
                FormatSettings2 fmt9 = controller.app.getPrefs();
                text = fmt9.getString(10, 612, "");
            }
        } else if (isResolving()) {
            FormatSettings2 fmt10 = controller.app.getPrefs();
            text = fmt10.getString(10, 638, "");
        } else if (canRetryResolve()) {
            FormatSettings2 fmt11 = controller.app.getPrefs();
            text = fmt11.getString(10, 644, "");
        } else if (isComplete()) {
            FormatSettings2 fmt12 = controller.app.getPrefs();
            text = fmt12.getString(10, 627, "");
        } else if (isInProgress()) {
            // Can return an empty string when the session count has no mapped label.
            text = getStateLabel(
                    state.getApiSession(controller.app, controller.session));
        } else {
            FormatSettings2 fmt13 = controller.app.getPrefs();
            text = fmt13.getString(10, 614, "");
        }
        return text;
    }

    @Override
    public String getFileInfo() {
        String str = "";
        // Without a transfer-free, grid-ready viewport, this falls back to the status text with
        // hasSize false, so an active transfer also reports its byte counts here.
        if (state.transfer != null || state.viewport == null || !state.viewport.showGrid) {
            str = buildStatusText(true, false);
            return str;
        }

        // A timestamp of Long.MAX_VALUE skips the first part, so the result then begins with the
        // ", " that the next parts prepend.
        if (state.viewport.timestamp != Long.MAX_VALUE) {
            str += controller.app.getLocaleFormatter().formatSize(state.viewport.timestamp);
        }
        // Both dimensions must be positive. For example, 1920 and 1080 append ", 1920x1080".
        if (state.viewport.width > 0 && state.viewport.height > 0) {
            str += ", ";
            str += String.format(Locale.US, "%dx%d", state.viewport.width, state.viewport.height);
        }
        // A NaN zoom drops both the short duration and the second line holding the formatted date
        // of the duration field.
        if (!Double.isNaN(state.viewport.zoom)) {
            str += ", ";
            str += controller.app.getLocaleFormatter().formatDurationShort(state.viewport.zoom);
            str += "\n";
            str += controller.app.getLocaleFormatter().formatDate(new Date(state.viewport.duration));
        }
        return str;
    }

    @Override
    public String getLinkedText() {
        String info;
        // Without a record, only the fixed string is returned and no lap range is computed.
        if (state.record == null) {
            FormatSettings2 fmt = controller.app.getPrefs();
            info = fmt.getString(10, 618, "");
        } else {
            if (state.record.previousChapterFilename != null) {
                FormatSettings2 fmt1 = controller.app.getPrefs();
                info = fmt1.getString(10, 616, "");
                info += " ";
                info += state.record.previousChapterFilename;
            } else {
                FormatSettings2 fmt2 = controller.app.getPrefs();
                info = fmt2.getString(10, 617, "");
                info += " ";
                info += controller.app.getLocaleFormatter().formatDate(new Date(state.record.startTimestamp));
            }

            // The lap range needs the viewport's zoom, so it is skipped until the viewport has
            // loaded.
            if (state.viewport == null) {
                return info;
            }
            info += ", ";

            // A non-negative index reads the ordered lap holder, returning null when absent; a
            // negative one asks the lap table instead.
            int idx = state.record.session.index;
            Session2 session = state.record.session;
            // The video's start in session-relative seconds; it is NaN when the session cannot
            // place the file, which is handled below.
            double d = session.getRelativeSeconds(session.getVideoTimestamp(state.record.filename));
            double zoom = state.viewport.zoom;
            LapState group = controller.session.state;
            int granSec = 20;

            List<Lap> points = idx >= 0 ? group.lapHolder.byOrder.get(idx, null)
                    : group.lapTable.getLapsFor(idx);
            if (points == null || points.size() == 0) {
                FormatSettings2 fmt3 = controller.app.getPrefs();
                info += fmt3.getString(10, 601, "");
            } else {
                // A NaN start is given -1, which decodes to insertion point 0, so the range starts
                // at the first lap.
                int p1 = Double.isNaN(d) ? -1 : LapIndex.search(points, idx, granSec, d);
                // a negative result encodes the insertion point
                if (p1 < 0) p1 = -p1 - 1;

                // A start past the last lap means no lap overlaps the video, so the same text as
                // an empty lap list is used.
                if (p1 > points.size() - 1) {
                    FormatSettings2 fmt4 = controller.app.getPrefs();
                    info += fmt4.getString(10, 601, "");
                } else {
                    // The end of the range searches at start plus zoom. A zero or negative zoom
                    // reuses the start lap, and an end past the list is clamped; for example, with
                    // 5 laps a result of -6 decodes to 5 and is clamped to 4.
                    int p2 = zoom > 0 ? LapIndex.search(points, idx, granSec, d + zoom) : p1;
                    if (p2 < 0) p2 = -p2 - 1;
                    if (p2 > points.size() - 1) p2 = points.size() - 1;

                    FormatSettings2 fmt5 = controller.app.getPrefs();
                    // The formatted text shows the order numbers of the first and last laps in the
                    // range, not their list positions.
                    int o1 = points.get(p1).order;
                    int o2 = points.get(p2).order;
                    info += String.format(fmt5.getString(10, 602, ""), o1, o2);
                }
            }
        }
        return info;
    }

    @Override
    public String getGroupTitle() {
        // Group rows use one fixed title. Folder rows use their full description, and anything
        // else gets an empty string.
        if (state.isGroup) {
            FormatSettings2 fmt = controller.app.getPrefs();
            return fmt.getString(10, 621, "");
        }
        return state.folder != null ? state.folder.describe(controller.app, true) : "";
    }

    @Override
    public String getDescription() {
        if (state.isGroup) {
            FormatSettings2 fmt = controller.app.getPrefs();
            return fmt.getString(10, 622, "");
        }

        // The connection state is appended only while the session count is non-zero. A count with
        // no label still adds ": " followed by an empty string.
        if (state.folder != null) {
            String info = state.folder.describe(controller.app, false);
            ApiSession conn = state.getApiSession(controller.app, controller.session);
            if (conn != null && conn.getCount() != 0) {
                info += ": ";
                info += getStateLabel(conn);
            }
            return info;
        }
        return "";
    }

    @Override
    public int getChannelIcon() {
        // Rows without a record report channel 0.
        return state.record != null ? state.record.videoChannelId : 0;
    }

    @Override
    public boolean isFolder() {
        // Returns false even for kind 2 group rows; grouping is driven by state.kind in select and
        // the actions.
        return false;
    }

    @Override
    public CheckableItem2 getActionOne() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                // Cancels any pending sync before storing the new chain, so the controller holds
                // at most one outstanding sync request.
                VideoSessionPresenter ctrl = controller;
                QueryBuilder st = state;
                ApiSession conn =
                        st.getApiSession(ctrl.app, ctrl.session);
                if (ctrl.syncRequest != null) {
                    ctrl.syncRequest.cancel();
                    ctrl.syncRequest = null;
                }
                ctrl.syncRequest = conn.getResults(0)
                        .then(new VideoSessionPresenter.MetadataListContinuation(ctrl, conn))
                        .subscribe(new VideoSessionPresenter.CameraFilesCallback(ctrl, conn));
            }

            @Override
            public boolean isVisible() {
                // Offered for archive files in kind 0 rows, or for any kind 2 row, and only while
                // the session is connected and idle.
                return ((state.kind == 0
                        && state.file != null
                        && state.file.isArchive())
                        || state.kind == 2)
                        && isComplete();
            }
        };
    }

    @Override
    public CheckableItem2 getActionFive() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                ApiSession conn =
                        state.getApiSession(controller.app, controller.session);
                // Unlike action one, this checks for a missing session and then does nothing.
                if (conn != null) {
                    if (controller.syncRequest != null) {
                        controller.syncRequest.cancel();
                        controller.syncRequest = null;
                    }
                    controller.syncRequest =
                            conn.getResults(0)
                                    .subscribe(new VideoSessionPresenter.RefreshCallback(controller));
                }
            }

            @Override
            public boolean isVisible() {
                // Shown only while the session count is non-zero, which is the opposite of action
                // one's idle condition.
                return (state.kind == 0 || state.kind == 2)
                        && isInProgress();
            }
        };
    }

    @Override
    public CheckableItem2 getActionFour() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                VideoSessionPresenter ctrl = controller;
                QueryBuilder st = state;
                CacheSource file = st.file;
                String name = st.file != null ? st.file.getName() : null;

                // Without a file there is nothing to enqueue, and the billing client is not
                // started.
                if (file != null && name != null) {
                    // Downloads go to the chosen storage id, or to the first group's id when none
                    // was chosen, matching the fallback in action eight.
                    ctrl.app.getBillingClient().enqueue(file, name,
                            ctrl.downloadStorageId != null ? ctrl.downloadStorageId
                                    : ctrl.groups.get(0).getId());
                    ctrl.app.getBillingClient().start();
                }
            }

            @Override
            public boolean isVisible() {
                // Appears only when the row's download is blocked and the session has no output.
                return state.kind == 0
                        && controller.session.output == null
                        && isDownloadBlocked();
            }
        };
    }

    @Override
    public CheckableItem2 getActionSix() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                QueryBuilder st = state;
                // Uses the current transfer; a later refresh may replace it with a new status
                // object.
                if (st.transfer != null) {
                    controller.app.getBillingClient().cancel(st.transfer);
                }
            }

            @Override
            public boolean isVisible() {
                // Visible under the same transfer condition that draws the overlay in hasOverlay.
                return state.kind == 0
                        && controller.session.output == null
                        && (state.transfer != null
                        && state.transfer.status != 4);
            }
        };
    }

    @Override
    public CheckableItem2 getActionSeven() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                // Local files need confirmation before deletion; remote entries are deleted at
                // once; other source types are ignored.
                if (state.file instanceof LocalFile) {
                    String title = controller.app.getPrefs().getString(10, 3501, "");
                    FormatSettings2 fmt = controller.app.getPrefs();
                    String name = state.file.getName();
                    controller.view.askConfirm(title, String.format(fmt.getString(10, 3502, ""), name),
                            new HomeNavigator.Callback() {
                                @Override
                                public void run2() {
                                    deleteSelectedFile();
                                }
                            });
                } else if (state.file instanceof RemoteFileEntry) {
                    deleteSelectedFile();
                }
            }

            @Override
            public boolean isEnabled() {
                // Deletion stays disabled until a viewport with the grid shown has loaded.
                return state.viewport != null && state.viewport.showGrid;
            }

            @Override
            public boolean isVisible() {
                return state.kind == 0
                        && state.file != null
                        && state.file.isSeekable();
            }

            void deleteSelectedFile() {
                if (state.file != null) {
                    controller.deleteFile(state.file, new Task.ResultCallback() {
                        @Override
                        public void onResult(Object result, Exception error) {
                            // On success the viewport is cleared before the row is removed, so
                            // this state no longer reports a grid or image.
                            if ((Boolean) result) {
                                state.applyChange(null);
                                controller.removeItem(state, false);
                            }
                        }
                    });
                }
            }
        };
    }

    @Override
    public CheckableItem2 getActionTwo() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                controller.view.askConfirm(controller.app.getPrefs().getString(10, 623, ""),
                        controller.app.getPrefs().getString(10, 624, ""),
                        new HomeNavigator.Callback() {
                            @Override
                            public void run2() {
                                String name = state.file.getName();
                                // Every track session holding a video with this file name is
                                // unlinked and saved. Matching uses the name, not the record, so
                                // all same-named videos across tracks are affected.
                                for (TrackSession ct : controller.session.getTracks(true, true, false, true)) {
                                    if (ct.session.videosByName.get(name) != null) {
                                        Session2 segSession = ct.session;
                                        ProgramItem video = segSession.videosByName.get(name);
                                        if (video != null) {
                                            video.isLinked = false;
                                            segSession.dirty = true;
                                        }
                                        ct.session.save();
                                    }
                                }
                                // Removal happens after all sessions are saved; its second
                                // argument is true here, unlike the delete path.
                                controller.removeItem(state, true);
                            }
                        });
            }

            @Override
            public boolean isVisible() {
                return state.kind == 0 && state.record != null;
            }

            @Override
            public boolean isEnabled() {
                // Disabled for read-only sessions even though it stays visible for recorded rows.
                return !controller.session.session.readOnly;
            }
        };
    }

    @Override
    public CheckableItem2 getActionNine() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                QueryBuilder st = state;
                String name = st.file.getName();
                // Toggles the flip on every same-named video, so getRotation changes for each row
                // sharing that name once the listener redraws.
                for (TrackSession ct : controller.session.getTracks(true, true, false, true)) {
                    if (ct.session.videosByName.get(name) != null) {
                        Session2 segSession = ct.session;
                        ProgramItem video = segSession.videosByName.get(name);
                        if (video != null) {
                            video.isFlipped = !video.isFlipped;
                            segSession.dirty = true;
                        }
                        ct.session.save();
                    }
                }
                if (listener != null) listener.onLoadStateChanged();
            }

            @Override
            public boolean isEnabled() {
                return state.file != null && !controller.session.session.readOnly;
            }

            @Override
            public boolean isVisible() {
                return state.kind == 0 && state.record != null;
            }
        };
    }

    @Override
    public CheckableItem2 getActionEight() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                // The in-memory storage id and the saved preference are set together, so the
                // choice survives across presenter instances.
                String id = controller.downloadStorageId = state.folder.getId();

                Prefs.PrefsEditor edit = controller.sessionPrefs.edit();
                edit.putString("downloadStorageId", id);
                edit.apply();
            }

            @Override
            public boolean isEnabled() {
                if (state.folder == null) return false;

                // The effective id is the stored one, or the first group's when none is stored.
                // The action is enabled only for folders other than the current target.
                String prefId = controller.downloadStorageId != null ? controller.downloadStorageId
                        : controller.groups.get(0).getId();
                return !prefId.equals(state.folder.getId());
            }

            @Override
            public boolean isVisible() {
                // Only shown when the controller has more than one group, since a single group
                // leaves nothing to choose.
                return state.kind == 2
                        && state.folder != null
                        && state.folder.supportsCancel()
                        && controller.multipleGroups;
            }

            @Override
            public boolean isChecked() {
                if (state.folder == null) return false;
                // Uses the same effective-id fallback as isEnabled, so the checked folder is
                // exactly the one that is disabled.
                String prefId = controller.downloadStorageId != null ? controller.downloadStorageId
                        : controller.groups.get(0).getId();
                return (prefId.equals(state.folder.getId()));
            }
        };
    }

    @Override
    public CheckableItem2 getActionTen() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                QueryBuilder st = state;
                CacheSource file = st.file;
                KeyValueStore args = controller.app.createEmptyBundleHolder();
                args.putString("oldFilename", file.getName());
                // Only local files have a filesystem path; other sources pass a null old path.
                String pathName = file instanceof LocalFile ? ((LocalFile) file).file.getAbsolutePath() : null;
                args.putString("oldPath", pathName);

                if (st.record != null) {
                    List<TrackSession> segs = controller.session.getTracks(true, true, false, true);
                    TrackSession ctx = null;
                    // The first track session whose video list contains this record supplies the
                    // session path and fragment index; if none does, both are omitted.
                    for (TrackSession seg : segs) {
                        if (seg.session.videos.contains(st.record)) {
                            ctx = seg;
                            break;
                        }
                    }
                    if (ctx != null) {
                        args.putString("sessionPath", controller.session.session.directory);
                        args.putInt("sessionFragmentId", ctx.session.index);
                    }
                }

                controller.view.showFile(args);
            }

            @Override
            public boolean isVisible() {
                return (state.kind == 0
                        && (state.record != null || state.file instanceof LocalFile));
            }

            @Override
            public boolean isEnabled() {
                // Disabled while a transfer with a status other than 4 is present, or when the
                // session is read-only.
                return !(state.transfer != null
                        && state.transfer.status != 4)
                        && !controller.session.session.readOnly;
            }
        };
    }

    @Override
    public CheckableItem2 getActionEleven() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                QueryBuilder st = state;
                CacheSource file = st.file;
                KeyValueStore args = controller.app.createEmptyBundleHolder();
                args.putString("filename", file.getName());
                args.putString("sessionPath", controller.session.session.directory);

                controller.view.showPassword(args);
            }

            @Override
            public boolean isEnabled() {
                if (state.file == null) return false;

                // Enabled once any video in any track session is linked, and then only if the
                // session is writable. Without a linked video, it returns false.
                for (TrackSession ct : controller.session.getTracks(true, true, false, true)) {
                    for (ProgramItem video : ct.session.videos) {
                        if (video.isLinked) {
                            return !controller.session.session.readOnly;
                        }
                    }
                }
                return false;
            }

            @Override
            public boolean isVisible() {
                // Targets kind 0 rows that have no record yet.
                return state.kind == 0
                        && state.record == null;
            }
        };
    }

    @Override
    public CheckableItem2 create(final int chan) {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                // A read-only session makes execute do nothing, including the listener
                // notification.
                if (!controller.session.session.readOnly) {
                    QueryBuilder st = state;
                    String name = st.file.getName();
                    List<TrackSession> items = controller.session.getTracks(true, true, false, true);
                    for (TrackSession seg : items) {
                        // Every same-named video across track sessions gets the channel passed to
                        // create, and each matching session is saved.
                        if (seg.session.videosByName.get(name) != null) {
                            Session2 segSession = seg.session;
                            ProgramItem video = segSession.videosByName.get(name);
                            if (video != null) {
                                video.videoChannelId = chan;
                                segSession.dirty = true;
                            }
                            seg.session.save();
                        }
                    }

                    if (listener != null) listener.onLoadStateChanged();
                }
            }

            @Override
            public boolean isExpandable() {
                return true;
            }

            @Override
            public boolean isChecked() {
                // Reads the row's own record, so a row with another video's name shows the channel
                // only after its record reflects the change.
                return state.record.videoChannelId == chan;
            }

            @Override
            public String getTitle() {
                return controller.app.getPrefs().channelName(chan);
            }
        };
    }

    @Override
    public Action2 getChannelAction() {
        return new Action2() {
            @Override
            public void execute(Object param) {
                // The parameter is forwarded to the listener unchanged; playing or choosing is
                // left to it.
                if (listener != null) listener.onPlay(param);
            }

            @Override
            public boolean isVisible() {
                return state.record != null;
            }

            @Override
            public boolean isEnabled() {
                return !controller.session.session.readOnly;
            }
        };
    }

    @Override
    public Factory getActionFactory() {
        return this;
    }

    @Override
    public Action2 getOverflowAction() {
        return new Action2() {
            @Override
            public void execute(Object param) {
                if (listener != null) listener.onSecondary(param);
            }

            @Override
            public boolean isVisible() {
                // Kind 0 rows always show the overflow; kind 2 rows show it only for a folder that
                // supports pausing, or when several groups exist.
                return state.kind == 0
                        || (state.kind == 2
                        && state.folder != null
                        && (state.folder.supportsPause() || controller.multipleGroups));
            }
        };
    }

    @Override
    public ActionProvider getActions() {
        return this;
    }

    @Override
    public void select() {
        QueryBuilder st = state;
        // Kind 2 rows toggle expansion, kind 1 rows do nothing, and all other kinds open the
        // summary screen.
        if (st.kind == 2) {
            VideoSessionPresenter ctrl = controller;
            if (st.expanded) {
                // When collapsing, the group is first removed from openedGroups at its position in
                // sourceItems, so the expanded state is not restored.
                int index = ctrl.sourceItems.indexOf(st);
                if (index >= 0) {
                    ctrl.openedGroups.remove(index);
                }
                int position = ctrl.items.indexOf(st);
                if (position >= 0) {
                    List<QueryBuilder> children = st.children;
                    // The children list is captured before the state is cleared, so it can still
                    // be removed from the visible items.
                    st.expanded = false;
                    st.children = null;
                    if (children != null) {
                        ctrl.items.removeAll(children);
                        // The range starts right after the group row. For example, a group at
                        // position 3 with 4 children notifies positions 4 to 7.
                        ctrl.adapter.onItemRangeChanged(position + 1, children.size());
                    }
                }
            } else {
                ctrl.expandGroup(st, true);
            }
            if (listener != null) listener.onLoadStateChanged();
        } else if (st.kind == 1) {
        } else {
            if (state.record != null) {
                // Recorded files open the summary at their record's session index; files without a
                // record pass Integer.MAX_VALUE.
                controller.view.showSummary(AnalysisPresenter.create(controller.app, controller.isExample,
                        controller.session, state.record.session.index, state.file.getName()));
            } else {
                controller.view.showSummary(AnalysisPresenter.create(controller.app, controller.isExample,
                        controller.session, Integer.MAX_VALUE, state.file.getName()));
            }
        }
    }

    @Override
    public CheckableItem2 getActionThree() {
        return new CheckableItem2() {
            @Override
            public void execute(Object param) {
                VideoSessionPresenter ctrl = controller;
                QueryBuilder st = state;

                // Cancels any pending file request so the controller keeps at most one
                // outstanding.
                if (ctrl.fileRequest != null) {
                    ctrl.fileRequest.cancel();
                    ctrl.fileRequest = null;
                }
                // The refreshing flag is set and the adapter notified before the task is built, so
                // the list reflects the refresh at once.
                ctrl.refreshing = true;
                ctrl.adapter.onLoadStateChanged();

                List<String> names = new ArrayList<String>();
                // Collects every non-null source id currently shown; rows without one are skipped.
                for (QueryBuilder fileRow : ctrl.items) {
                    String fileId = fileRow.getSourceId();
                    if (fileId == null) continue;
                    names.add(fileId);
                }
                List<CacheSource> entries
                        = ctrl.collectSelectedFiles();
                AbstractThumbnailCache cache = ctrl.repository;
                Scheduler scheduler = cache.dispatcher;
                FileByKeyTask callback = new FileByKeyTask(cache, entries, names);
                Task future = new Task(scheduler);
                future.action = callback;
                // The callback receives the controller and this row's state, so results can be
                // mapped back to the row that started the refresh.
                ctrl.fileRequest = future.subscribe(new VideoSessionPresenter.MappedFilesCallback(ctrl, st));
            }

            @Override
            public boolean isVisible() {
                // Offered only for rows that carry a source id, the same ids collected in execute.
                return state.getSourceId() != null;
            }
        };
    }
}
