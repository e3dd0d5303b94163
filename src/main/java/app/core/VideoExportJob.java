/*
 * Draws a recording's gauge overlay over video clips and exports the result to a file. The
 * constructor picks the track, its time window and a writer. run builds the timeline of playable
 * clips, hands them to the writer and starts the export, during which the writer calls back into
 * drawRegion, setOffset, paint and scaleFor for each frame. minTime and maxTime come from the clip
 * occurrences and drive both the fade alpha and the progress values. splitNeeded and result
 * together decide the final status, and cancel stops the writer.
 */
package app.core;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public final class VideoExportJob extends ExportBase implements Painter, CountedTracker.Listener {
    private StatsSeriesGroup statsSeries;
    private CompositeOverlay overlay;
    private boolean sized;
    private int lastProgress;
    private CacheTask.CacheTaskCallback progressListener;
    /**
     * Holds the video format of the first prepared clip; a later clip with a different format
     * marks the output as split.
     */
    private VideoFormat status = VideoFormat.None;
    private final AppContext context;
    private ExportBase.ExportStatus result;
    private final RecordingSession2 request;
    private boolean cancelled;
    private boolean splitNeeded;
    /**
     * Time of the last drawn frame. It stays NaN until the first frame and is also read by
     * getFinishTime.
     */
    private double currentTime;
    /**
     * Earliest start and latest end over the occurrences passed to updateRange, both NaN until the
     * first occurrence is seen.
     */
    private double minTime;
    private double maxTime;
    private final File outputFile;
    private RecordStore frameBuffer;
    private final GaugeList gaugeList;
    private final TrackSession track;
    private ChannelDataSource sampleSource;
    private double startOffset;
    private double endTime;
    private FileSelector writer;

    public VideoExportJob(AppContext context, RecordingSession feed, RecordingSession2 request, long timestamp, boolean preferLast, File outputFile) {
        this.context = context;
        result = ExportBase.ExportStatus.Ok;
        this.request = request;
        cancelled = false;
        splitNeeded = false;
        currentTime = Double.NaN;
        minTime = Double.NaN;
        maxTime = Double.NaN;
        this.outputFile = outputFile;
        frameBuffer = new RecordStore();
        gaugeList = ClusterStore.load(this.context, this.request.getGaugeClusterId(), this.request.isUseHardware());
        TrackSession trackSession;
        // A fragment id of Integer.MAX_VALUE means none was chosen. In that case the first
        // finished track is used, or the current track when there are no finished ones.
        if (this.request.getFragmentId(feed, preferLast) != Integer.MAX_VALUE) {
            int i = this.request.getFragmentId(feed, preferLast);
            trackSession = feed.trackByIndex.get(i, null);
        } else {
            trackSession = feed.finishedTracks.size() > 0 ? feed.finishedTracks.get(0) : feed.current;
        }
        track = trackSession;
        sampleSource = new ChannelDataSource(this.context, null, track, false, true, true, this);
        // Offsets are relative to the session, and a start that cannot be resolved falls back to
        // 0.
        startOffset = track.session.getRelativeSeconds(this.request.getScopeStartTimestamp());
        if (Double.isNaN(startOffset)) {
            startOffset = 0.0;
        }
        endTime = track.session.getRelativeSeconds(this.request.getEffectiveEnd(feed, 120000L, preferLast));
        // If the end cannot be resolved, a value from the track's stats is used instead, and 0 if
        // that value is also NaN.
        if (Double.isNaN(endTime)) {
            double d = track.stats.values.getDouble(2);
            endTime = Double.isNaN(d) ? 0.0 : d;
        }
        writer = this.context.createPlayer(this.request.isUseHardware());
        // Registers this job so the writer can call the Painter methods while it exports.
        writer.setCallback(this);
    }

    /**
     * Widens minTime and maxTime to cover each occurrence, treating NaN as unset. For example,
     * occurrences [5, 10] and [2, 8] give 2 and 10.
     */
    private void updateRange(List<Occurrence> list) {
        for (Occurrence occurrence : list) {
            if (Double.isNaN(minTime) || minTime > occurrence.start) {
                minTime = occurrence.start;
            }
            if (!Double.isNaN(maxTime) && !(maxTime < occurrence.getEnd())) {
                continue;
            }
            maxTime = occurrence.getEnd();
        }
    }

    @Override
    public final void run(CacheTask.CacheTaskCallback progressListener) {
        List<Clip> segments = Timeline2.buildSegments(track.session.videos, null, track.session.index, endTime);
        List<Clip> merged = context.getAnalyticsTracker().attachEntries(context.listStorageDirs(), segments);
        Timeline2 timeline = new Timeline2();
        int primaryId = request.getPrimaryVideoChannelId();
        // Changing a channel id is followed by updateCurrentTrack and clearSelections, so the
        // timeline reflects the new selection before refresh.
        if (timeline.currentIndex != primaryId) {
            timeline.currentIndex = primaryId;
            timeline.updateCurrentTrack();
            timeline.clearSelections();
        }
        int secondaryId = request.getSecondaryVideoChannelId();
        if (timeline.limit != secondaryId) {
            timeline.limit = secondaryId;
            timeline.updateCurrentTrack();
            timeline.clearSelections();
        }
        timeline.refresh(merged, track, startOffset, endTime, true);
        List<Occurrence> playable = timeline.getCurrentTrack().getPlayableSegments();
        if (playable.size() == 0) {
            result = ExportBase.ExportStatus.ErrorNoData;
        } else {
            updateRange(playable);
            Timeline2.Track selected;
            List<Occurrence> secondary;
            // Secondary clips are collected only when the writer is running and the timeline has a
            // track at the secondary id. When they are collected, they can also extend the time
            // range.
            if (writer.isRunning() && (selected = timeline.tracks.get(timeline.limit)) != null) {
                secondary = selected.getPlayableSegments();
                updateRange(secondary);
            } else {
                secondary = null;
            }
            if (track.getStore() != null) {
                ChartConfig2.WidgetKindValue kind = ChartConfig2.WidgetKindValue.VideoOverlay;
                ChannelDataSource source = this.sampleSource;
                ChartStyle style = context.createSessionRecorder();
                style.mode = kind;
                style.initialize();
                ChartConfig2 config = new ChartConfig2(source, style, kind);
                config.pipPlaceholderVisible = false;
                this.overlay = new CompositeOverlay(config);
                CompositeOverlay overlay = this.overlay;
                overlay.gaugeList = gaugeList;
                overlay.rebuildItems();
                TrackSession trackSession = track;
                ChannelMap channels = this.overlay.collectVertices();
                StatsSeriesGroup.UpdateMode mode = StatsSeriesGroup.UpdateMode.BetweenDevices;
                statsSeries = new StatsSeriesGroup(trackSession, channels, mode, Double.NaN, null);
                // The output's parent folder is created if it is missing, before the writer checks
                // the file.
                if (!this.outputFile.getParentFile().isDirectory()) {
                    this.outputFile.getParentFile().mkdirs();
                }
                FileSelector writer = this.writer;
                File file = this.outputFile;
                // The flip flag comes from the first gauge whose type is 3; if there is no such
                // gauge, it is false.
                Iterator<GaugeConfig> iterator = gaugeList.gauges.iterator();
                boolean flipped;
                while (true) {
                    if (!iterator.hasNext()) {
                        flipped = false;
                        break;
                    }
                    GaugeConfig gauge = iterator.next();
                    if (gauge.type == 3) {
                        flipped = gauge.flippedHorizontally;
                        break;
                    }
                }
                // A failed file check ends the run with ErrorGeneral before any clip is handed to
                // the writer.
                if (!writer.checkFile(file, flipped)) {
                    result = ExportBase.ExportStatus.ErrorGeneral;
                    return;
                }
                Clip previous = null;
                for (Occurrence occ : playable) {
                    double occStart = occ.start;
                    Clip series = occ.series;
                    // relStart is the occurrence start measured from its clip's origin. That
                    // origin is the parent's end plus the parent's length when a parent exists,
                    // and the clip's own start otherwise.
                    double relStart = occStart - (series.parent != null ? series.parent.getEnd() + series.parent.length : series.start);
                    double occLength = occ.length;
                    Clip series1 = occ.series;
                    // A change of frame size between consecutive clips forces a split output
                    if (!splitNeeded && previous != null && (!this.writer.isReady() || previous.stats.width != series1.stats.width || previous.stats.height != series1.stats.height)) {
                        splitNeeded = true;
                    }
                    // Once a split is needed, no further primary clips are prepared or released. A
                    // clip whose format differs from the recorded one is prepared but not
                    // released.
                    if (!splitNeeded) {
                        CacheSource cache = series1.stats.showGrid ? series1.stats.style : null;
                        double startTime = occ.start;
                        int rotation = series1.stats.rotation;
                        boolean visible = series1.visible;
                        ClipSegment model = new ClipSegment(cache, relStart, occLength, startTime, rotation, visible, false);
                        VideoFormat format = writer.prepare(model);
                        if (status != VideoFormat.None && format != status) {
                            splitNeeded = true;
                        } else {
                            writer.release(model);
                            status = format;
                        }
                    }
                    previous = series1;
                }
                if (secondary != null) {
                    for (Occurrence occ : secondary) {
                        double occStart = occ.start;
                        Clip series = occ.series;
                        double relStart;
                        if (series.parent != null) {
                            double parentEnd = series.parent.getEnd();
                            relStart = series.parent.length + parentEnd;
                        } else {
                            relStart = series.start;
                        }
                        double relative = occStart - relStart;
                        double occLength = occ.length;
                        Clip series1 = occ.series;
                        FileSelector writer1 = this.writer;
                        CacheSource cache = series1.stats.showGrid ? series1.stats.style : null;
                        double startTime = occ.start;
                        int rotation = series1.stats.rotation;
                        boolean visible = series1.visible;
                        // Secondary clips are always released, flagged true in the last argument,
                        // and they never affect splitNeeded or status.
                        writer1.release(new ClipSegment(cache, relative, occLength, startTime, rotation, visible, true));
                    }
                }
                this.progressListener = progressListener;
                // Progress is reported as the integer elapsed time against the integer length of
                // the range, starting at 0.
                if (this.progressListener != null) {
                    lastProgress = 0;
                    this.progressListener.onProgress(0, (int) (maxTime - minTime));
                }
                // download drives the frame callbacks. Afterwards the writer is uninitialized and
                // the listener is cleared, so no progress reaches the caller after run returns.
                result = writer.download(minTime, request.getFile(), request.getVideoQuality(), status);
                writer.uninitialize();
                this.progressListener = null;
                // On any result other than Ok or OkSplit, an existing request file is deleted.
                if (result != ExportBase.ExportStatus.Ok && result != ExportBase.ExportStatus.OkSplit && request.getFile().exists()
                        && !request.getFile().delete()) {
                    request.getFile().getAbsolutePath();
                }
            } else {
                result = ExportBase.ExportStatus.ErrorNoData;
            }
        }
    }

    /**
     * Fades over 1.5 time units at each end of the range; with fade in enabled, minTime + 0.75
     * gives 0.5. Fade in is checked first, so it wins wherever both fades apply.
     */
    private float alphaAt(double time) {
        return request.isFadeIn() && time < minTime + 1.5 ? (float) Math.min(1.0, (time - minTime) / 1.5)
                : request.isFadeOut() && time > maxTime - 1.5 ? (float) Math.max(0.0, (maxTime - time) / 1.5) : 1.0F;
    }

    @Override
    public final void cancel() {
        cancelled = true;
        writer.cancel();
    }

    @Override
    public final boolean isCancelled() {
        return cancelled;
    }

    @Override
    public final float scaleFor(double time) {
        return alphaAt(time);
    }

    @Override
    public final void drawRegion(DrawTarget target, double time, int width, int height) {
        try {
            // The overlay is sized only once, on the first frame, and later size changes are
            // ignored.
            if (!sized) {
                overlay.resize(width, height);
                sized = true;
            }
            this.currentTime = time;
            // The order matters: the stats series first fill frameBuffer for this time, the sample
            // source is then pointed at it, and only after that is the overlay refreshed and
            // drawn.
            statsSeries.setStepSize(this.currentTime);
            statsSeries.populateChart(frameBuffer);
            sampleSource.setSampleSet(frameBuffer);
            overlay.refresh();
            overlay.alpha = alphaAt(time);
            overlay.draw(target);
        } catch (Exception ignored) {
        }
        // Exceptions while drawing are swallowed, so one bad frame does not stop the export.
        // Progress is still reported, but only when its integer value changes; for example,
        // minTime 10 and time 12.7 give 2.
        if (progressListener != null) {
            int progress = (int) (this.currentTime - minTime);
            if (lastProgress != progress) {
                lastProgress = progress;
                progressListener.onProgress(progress, (int) (maxTime - minTime));
            }
        }
    }

    @Override
    public final void setOffset(int width, int height) {
        CompositeOverlay overlay = this.overlay;
        // All groups are shown and the items rebuilt only on the first call.
        if (!overlay.showAllGroups) {
            overlay.showAllGroups = true;
            overlay.rebuildItems();
        }
        if (overlay.selectedItem != null) {
            // The selected item's height field holds the frame aspect ratio, for example about
            // 1.78 for 1920x1080. Layout reruns only when that ratio changes.
            float ratio = (float) width / height;
            if (overlay.selectedItem.overlay.height != ratio) {
                overlay.selectedItem.overlay.height = ratio;
                overlay.layoutItems();
            }
        }
    }

    @Override
    public final void paint(Bounds bounds) {
        CompositeOverlay overlay = this.overlay;
        // Extends the bounds by the plotter's bounds, then moves them so left and top equal the
        // layer offset while keeping their size. For example, left 10, right 50 and offsetX 100
        // give left 100 and right 140. Without a selected item, the bounds are zeroed.
        if (overlay.selectedItem != null) {
            AxisRowLayer layer = overlay.selectedItem.overlay;
            Bounds bounds2 = layer.plotter.getBounds();
            if (bounds2 != null) {
                bounds.union(bounds2);
            }
            float offsetX = layer.offsetX;
            float offsetY = layer.offsetY;
            bounds.right += offsetX - bounds.left;
            bounds.bottom += offsetY - bounds.top;
            bounds.left = offsetX;
            bounds.top = offsetY;
        } else {
            bounds.bottom = 0.0F;
            bounds.top = 0.0F;
            bounds.right = 0.0F;
            bounds.left = 0.0F;
        }
    }

    @Override
    public final ExportBase.ExportStatus getStatus() {
        // Cancellation overrides any result, and an Ok result becomes OkSplit when the clips had
        // to be split.
        return cancelled ? ExportBase.ExportStatus.Cancelled : splitNeeded && result == ExportBase.ExportStatus.Ok ? ExportBase.ExportStatus.OkSplit : result;
    }

    @Override
    public final long getFinishTime() {
        Session2 session = track.session;
        double time = this.currentTime;
        // Long.MAX_VALUE is returned when the session start is unknown or when no frame has been
        // drawn yet.
        return session.startTimestamp != Long.MAX_VALUE && !Double.isNaN(time) ? session.startTimestamp + UnitTable.encodeLong(time) : Long.MAX_VALUE;
    }

    @Override
    public final VideoFormat getVideoFormat() {
        return status;
    }

    @Override
    public final void onChanged(Signal curve) {
        // Each series has its cached data marked invalid and is given the new signal.
        for (TrackInterpolator interpolator : statsSeries.series) {
            SeriesData buffer = interpolator.cachedData;
            buffer.invalid = true;
            buffer.signal = curve;
        }
    }
}
