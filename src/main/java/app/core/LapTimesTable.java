/*
 * Builds a paged lap table for a recording session and serves each cell to the grid. refresh
 * collects laps and track sessions into rows, then calls rebuildPages. rebuildPages gathers device
 * channels into deviceChannels, builds the page list for the current mode, and picks currentPage
 * through updateCurrentPage. Each Page holds an ordered list of CellSpec columns plus an emptyCell
 * for columns past that list. The grid callbacks look up the column's spec in currentPage and hand
 * drawing to it, and each spec binds values through the shared SpaceTableBinder. Grid rows start
 * with fixedRowCount header rows, followed by the entries of rows.
 */
package app.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Table data source listing the laps of a recording session.
 * <p/>
 Offers pages of sector, split and per-device channel columns.
 */
public class LapTimesTable extends GridDataSource {
	/**
	 * Shared by all tables: each constructor raises it and finalize lowers it when the collector
	 * finalizes a table.
	 */
	private static int instanceCount;

	private final LocaleFormatter formatter;
	private final FormatSettings2 strings;
	private final Listener settings;
	/**
	 * Chooses the page set and the header row count in rebuildPages, and whether the binder and
	 * view config run in compact form; it is only assigned in the constructor.
	 */
	private Mode mode;
	public final SpaceTableBinder renderer;
	/**
	 * May be null; refresh and rebuildPages then collect no rows and no channels, and the pages
	 * are built from empty data.
	 */
	private RecordingSession session;

	/**
	 * Passed into every ChannelCell bind and reset at the start of each refresh.
	 */
	public final ResultCache selection;
	/**
	 * Laps and track sessions in display order; grid row r shows rows[r - fixedRowCount]. Empty
	 * until the first refresh, which replaces the list rather than clearing it.
	 */
	public List<Object> rows = new ArrayList<Object>();
	/**
	 * After refresh this holds 0 to fixedRowCount - 1, and pinnedRows holds 0 and 1; both are
	 * empty before the first refresh.
	 */
	private Set<Integer> fixedRows = new TreeSet<Integer>();
	private Set<Integer> pinnedRows = new TreeSet<Integer>();
	private final ChartStyle viewConfig;
	/**
	 * Base heights before scaling; getRowHeight multiplies them by scale and rounds.
	 */
	private final float headerHeight;
	private final float rowHeight;
	private final float subRowHeight;
	/**
	 * Set by rebuildPages: 1 in Rich and Export, 0 in Simple. The constructor already runs
	 * rebuildPages, so the value refresh reads when filling fixedRows matches the mode.
	 */
	public int fixedRowCount;
	/**
	 * Lap that diffs, highlights and the start time colour are measured against; set on refresh
	 * from the location's getNextLap(null), and null without a session.
	 */
	private Lap bestLap;
	/**
	 * Traps of the session location. Sector and split pages make one column per gap between
	 * consecutive traps, so N traps give N - 1 columns; null until a refresh with a session.
	 */
	private List<Trap> nodes;
	public Page currentPage;
	public final List<Page> pages = new ArrayList<Page>();
	/**
	 * Page key chosen by the user. It survives rebuilds, so the same page is picked again; a key
	 * that matches no page falls back to the first page.
	 */
	public String selectedPageName;
	/**
	 * Channels seen per device. Filled by rebuildPages and never cleared, so pages and columns for
	 * a device stay once it has appeared.
	 */
	private HashMap<DeviceInfo, Set<DeviceChannel>> deviceChannels = new
	 HashMap<DeviceInfo, Set<DeviceChannel>>();
	private boolean dirty = false;
	/**
	 * Multiplies row heights and column widths at query time; it is applied to the renderer's text
	 * only in the constructor.
	 */
	public float scale;

	/**
	 * Supplied by the owner; the code shown here reads isShowPending, isDeltaMode, isShowAll and
	 * getSetting, and saves summary column choices with putString.
	 */
	public interface Listener {
		void onRangeChanged(RecordingSession session,
				Edge token1,
				Edge token2);
		void onPointChanged(RecordingSession session,
				Lap lap,
				double x,
				double y,
				DeviceChannel s);
		void onChannelChanged(RecordingSession session,
				int slot,
				double x,
				double y,
				DeviceChannel s);
		void onPointSelected(Lap lap,
				Object internalID);
		boolean isShowPending();
		boolean isDeltaMode();
		boolean isShowAll();
		String getSetting(String k);
		void putString(String k, String v);
	}

	/**
	 * The view config is created and initialised first because the three heights and the renderer
	 * depend on it. The closing rebuildPages ensures pages is never empty and currentPage is set
	 * before any grid callback; rows stays empty until refresh is called.
	 */
	public LapTimesTable(AppContext appContext,
			FormatSettings2 strings,
			LocaleFormatter formatter,
			Listener settings,
			RecordingSession session,
			Mode concept,
			boolean highlightRows) {
		instanceCount++;
		this.formatter = formatter;
		this.strings = strings;
		this.settings = settings;
		this.session = session;
		this.mode = concept;

		this.selection = new ResultCache(appContext.getFileHelper());
		this.viewConfig = appContext.createSessionRecorder();
		this.viewConfig.isCompact = mode == Mode.Simple;
		this.viewConfig.initialize();
		this.headerHeight = viewConfig.getScaledDimension(1012);
		this.rowHeight = viewConfig.getScaledDimension(1011);
		this.subRowHeight = viewConfig.getScaledDimension(1013);
		this.dirty = false;
		this.scale = 1;
		renderer = new SpaceTableBinder(viewConfig, formatter, settings, session,
				                                    mode == Mode.Simple, highlightRows);
		renderer.applyTextScale(scale);
		rebuildPages();
	}

	@Override protected void finalize() throws Throwable
	{
		super.finalize();
		instanceCount--;
	}

	/**
	 * Rich gives summary, sectors, splits and per-device pages with one header row; Export gives
	 * the same without the summary page; Simple gives one page and no header row.
	 */
	public enum Mode {
		Rich, Simple, Export
	}

	/**
	 * One column's behaviour. The four draw methods cover a header row, a lap row, a track session
	 * row and a row with nothing to show. Widths are scaled dimensions read once when the spec is
	 * built. spinner marks header cells that open a choice list. The no-argument constructor gives
	 * zero widths and a spinner; SummaryColumnCell uses it and takes its widths from its source
	 * instead.
	 */
	abstract class CellSpec {
		abstract void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered);
		abstract void drawItem(TableCell cell,
				Lap lap,
				int row);
		abstract void drawTrackSession(TableCell cell,
				TrackSession t,
				int row);
		abstract void drawBlank(TableCell cell,
				int row);
		private final float minWidth;
		private final float maxWidth;
		final boolean spinner;

		public CellSpec(int minWidthKey,
				int maxWidthKey,
				boolean spinner) {
			this.minWidth = viewConfig.getScaledDimension(minWidthKey);
			this.maxWidth = viewConfig.getScaledDimension(maxWidthKey);
			this.spinner = spinner;
		}

		public CellSpec() {
			this.minWidth = 0;
			this.maxWidth = 0;
			this.spinner = true;
		}

		float getMinWidth() {
			return minWidth;
		}
		float getMaxWidth() {
			return maxWidth;
		}

		@Override public String toString() {
			return "none";
		}

		/**
		 * These defaults mean no spinner choices and ignored summary clicks; only
		 * SummaryColumnCell overrides them.
		 */
		public int getExtraColumns() {
			return 0;
		}

		public void drawCellAt(TableCell cell,
				int row,
				int position,
				boolean hovered) {}

		public int getColumnCountHint() {
			return 0;
		}

		public boolean onSummaryClick(String key,
				int position) {
			return false;
		}
	}

	/**
	 * Base for non-spinner value columns: track session rows get a blank cell bound with true, and
	 * empty rows with false. drawBlank is final, so subclasses cannot change empty rows.
	 */
	abstract class RecordCell extends CellSpec {
		@Override void drawTrackSession(TableCell cell,
				TrackSession t,
				int row) {
			renderer.bindBlankCell(cell, true, row);
		}

		@Override final void drawBlank(TableCell cell,
				int row) {
			renderer.bindBlankCell(cell, false, row);
		}

		public RecordCell(int minWidthKey,
				int maxWidthKey) {
			super(minWidthKey, maxWidthKey, false);
		}
	}

	/**
	 * A filler cell for columns past the page's own cells.
	 */
	final class EmptyCell extends RecordCell {
		/**
		 * Pages use it for any column index at or beyond their cell list: headers get an empty
		 * label and lap rows a blank cell.
		 */
		public EmptyCell(int minWidthKey,
				int maxWidthKey) {
			super(minWidthKey, maxWidthKey);
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, null, null, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			renderer.bindBlankCell(cell, false, row);
		}
	}

	/**
	 * A cell for lap indices.
	 */
	final class LapNumberCell extends CellSpec {
		/**
		 * Uses one dimension key for both widths, so the column does not stretch. It extends
		 * CellSpec directly, so track session and empty rows get empty label cells instead of
		 * blank cells.
		 */
		public LapNumberCell() {
			super(1006, 1006, false);
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, strings.getString(10, 306, ""), null, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			SpaceTableBinder r = renderer;
			Lap b = bestLap;
			// The payload is reset first, and the lap is stored in it last, after all the visual
			// setup.
			r.resetPayload(cell);
			cell.setExtraColumns(0, 0);
			cell.setText(r.formatter.formatInteger(lap.order, false));
			cell.setSubtext(null);
			cell.setAlign(TableCell.CellAlignment.Right);
			cell.setFgColor(lap.pending ?
			                r.fgAccent :
			                r.fgDefault);
			// The background depends on the row, on whether this is the best lap, and on the
			// pending flag; pending laps also get the accent text colour.
			cell.setBgColor(r.pickCellColor(row, lap == b, lap.pending), r.highlightRows);
			cell.setTextSize(r.textSizeLarge, 0.9f);
			cell.setTextTypeface(r.regularTypeface);
			cell.setSubtextTypeface(r.regularTypeface);
			// Laps built from splits get no click handling and no icon. Other laps open through
			// itemClick and show the primary bitmap unless whole rows are highlighted.
			if (lap.usesSplits) {
				cell.setClickable(false);
				cell.setBitmap(null);
			} else {
				cell.setClickListener(r.itemClick);
				cell.setBitmap(r.highlightRows ?
				               null :
				               r.primaryBitmap);
				cell.setBitmapAlign(TableCell.BitmapAlign.CellLeft);
			}
			cell.invalidate();
			final Object baton = cell.getPayload();
			((SpaceTableBinder.CellPayload)baton).item = lap;
		}

		@Override void drawTrackSession(TableCell cell,
				TrackSession t,
				int row) {
			renderer.bindLabelCell(cell, null, null, row, false, false);
		}

		@Override void drawBlank(TableCell cell,
				int row) {
			renderer.bindLabelCell(cell, null, null, row, false, false);
		}
	}

	/**
	 * A cell for lap start times.
	 */
	final class LapStartTimeCell extends RecordCell {
		public LapStartTimeCell() {
			super(1009, 1010);
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, strings.getString(10, 305, ""), null, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			SpaceTableBinder r = renderer;
			Lap b = bestLap;

			// Long.MAX_VALUE means the start time is unknown. It stays so when the lap has no
			// owner, the owner session start is MAX_VALUE, or the start offset is NaN. Otherwise
			// the absolute start is the session start plus the offset converted by encodeLong.
			long aTimestamp = Long.MAX_VALUE;
			if (lap.owner != null) {
				long start = lap.owner.session.startTimestamp;
				double offset = lap.start.offsetX;
				if (start != Long.MAX_VALUE && !Double.isNaN(offset)) {
					aTimestamp = UnitTable.encodeLong(offset) + start;
				}
			}

			// The best lap's absolute start, worked out the same way.
			long bTimestamp = Long.MAX_VALUE;
			if (b != null && b.owner != null) {
				long start = b.owner.session.startTimestamp;
				double offset = b.start.offsetX;
				if (start != Long.MAX_VALUE && !Double.isNaN(offset)) {
					bTimestamp = UnitTable.encodeLong(offset) + start;
				}
			}

			// Difference to the best lap's start, converted back with decodeLong; NaN when either
			// start is unknown. pickBgColor uses it to colour the cell.
			double d = aTimestamp != Long.MAX_VALUE && bTimestamp != Long.MAX_VALUE ?
			           UnitTable.decodeLong(aTimestamp - bTimestamp) :
			           Double.NaN;

			r.resetPayload(cell);
			cell.setExtraColumns(0, 0);
			// Split-based laps show "*", unknown starts show an empty string, and all others show
			// the time of day.
			cell.setText(lap.usesSplits ?
			             "*" :
			             aTimestamp == Long.MAX_VALUE ?
			             "" :
			             r.formatter.formatTimeOfDay(new Date(aTimestamp)));
			cell.setSubtext(null);
			cell.setAlign(TableCell.CellAlignment.Right);
			cell.setFgColor(lap.pending ?
			                r.fgAccent :
			                r.fgDefault);
			cell.setBgColor(r.pickBgColor(row, lap == b, lap.pending, d), r.highlightRows);
			cell.setTextSize(r.textSizeLarge, 0.9f);
			cell.setTextTypeface(r.regularTypeface);
			cell.setSubtextTypeface(r.regularTypeface);
			cell.setClickListener(r.primaryClick);
			cell.setClickable(!lap.usesSplits);
			cell.setBitmap(null);
			cell.invalidate();
			final Object baton = cell.getPayload();
			((SpaceTableBinder.CellPayload)baton).item = lap;
		}

		@Override void drawTrackSession(TableCell cell,
				TrackSession t,
				int row) {
			SpaceTableBinder r = renderer;

			// Track session rows show the time of day of the stats value at index 1.
			long stamp = t.stats.values.getLongAt(1);

			r.resetPayload(cell);
			cell.setExtraColumns(0, 0);
			cell.setText(r.formatter.formatTimeOfDay(new Date(stamp)));
			cell.setSubtext(null);
			cell.setAlign(TableCell.CellAlignment.Right);
			cell.setFgColor(r.fgDefault);
			// Track session rows alternate by parity: odd rows use bgAltEven and even rows
			// bgAltOdd.
			cell.setBgColor((row % 2 == 1) ?
			                r.bgAltEven :
			                r.bgAltOdd, r.highlightRows);
			cell.setTextSize(r.textSizeLarge, 0.9f);
			cell.setTextTypeface(r.regularTypeface);
			cell.setSubtextTypeface(r.regularTypeface);
			cell.setClickListener(r.primaryClick);
			cell.setBitmap(null);
			cell.invalidate();
			final Object baton = cell.getPayload();
			((SpaceTableBinder.CellPayload)baton).linkedItem = t;
		}

		/**
		 * Key matched by SummaryPage against saved column choices.
		 */
		public String toString() {
			return "lapStartTime";
		}
	}

	/**
	 * A cell for time differentials to the best lap.
	 */
	final class LapDiffCell extends RecordCell {
		public LapDiffCell() {
			super(1007, 1008);
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, strings.getString(10, 302, ""), null, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			// The final true makes the binder show the difference to the best lap; LapRecordCell
			// passes false for the plain time.
			renderer.bindItemCell(cell, lap, bestLap, row, true);
		}

		public String toString() {
			return "lapTimeDiff";
		}
	}

	/**
	 * A cell for timing information.
	 */
	final class LapRecordCell extends RecordCell {
		public LapRecordCell() {
			super(1007, 1008);
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, strings.getString(10, 301, ""), null, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			renderer.bindItemCell(cell, lap, bestLap, row, false);
		}

		/**
		 * A track session row shows the formatter's repeat text for its session above the date and
		 * time of stats value 1, left aligned, with the session stored as the payload's
		 * linkedItem.
		 */
		@Override void drawTrackSession(TableCell cell,
				TrackSession t,
				int row) {
			SpaceTableBinder r = renderer;
			r.resetPayload(cell);
			final SpaceTableBinder.CellPayload baton = (SpaceTableBinder.CellPayload)cell.getPayload();
			baton.linkedItem = t;
			cell.setExtraColumns(0, 0);
			cell.setText(r.formatter.getRepeatText(t.session));
			cell.setSubtext(r.formatter.formatDateTime(new Date(t.stats.values.getLongAt(1))));
			cell.setAlign(TableCell.CellAlignment.Left);
			cell.setFgColor(r.fgDefault);
			cell.setBgColor((row % 2 == 1) ?
			                r.bgAltEven :
			                r.bgAltOdd, r.highlightRows);
			cell.setTextSize(r.textSizeMid, 0.85f);
			cell.setSubtextSize(r.subtextSize, 0.85f);
			cell.setTextTypeface(r.regularTypeface);
			cell.setSubtextTypeface(r.regularTypeface);
			cell.setClickListener(r.primaryClick);
			cell.setBitmap(null);
			cell.invalidate();
		}
	}

	/**
	 * A cell for sectors.
	 */
	final class SectorCell extends RecordCell {
		/**
		 * Column i covers the sector between traps i and i+1. The header shows i+1 in the caption
		 * and the name of trap i+1.
		 */
		SectorCell(int columnIndex,
				boolean showDelta) {
			super(1007, 1008);
			this.mColumnIndex = columnIndex;
			this.showDelta = showDelta;
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, String.format(strings.getString(10, 303, ""), mColumnIndex + 1),
					nodes.get(mColumnIndex + 1).mName, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			SpaceTableBinder r = renderer;
			Lap b = bestLap;
			List<Trap> n = nodes;
			int i = mColumnIndex;
			// Only laps other than the best lap are highlighted, and only in delta mode.
			boolean highlight = showDelta && lap != bestLap;
			double value = lap.getSectionTime(n, i);
			// When sector i has no time, the cell spans neighbouring empty sectors. minColspan
			// moves left over NaN sectors, but not below 0. maxColspan moves right until a time is
			// found or the last sector (n.size() - 2) is reached. With 5 traps (sectors 0 to 3), i
			// = 1, sectors 0 and 1 NaN and sector 2 valid: minColspan becomes 0, value comes from
			// sector 2, maxColspan becomes 2, and extra columns are (-1, 1).
			int minColspan = i, maxColspan = i;
			if (Double.isNaN(value)) {
				for (int j = mColumnIndex; j > 0 && Double.isNaN(lap
						.getSectionTime(n, j - 1)); j--) {
					minColspan--;
				}
				for (int j = mColumnIndex; Double.isNaN(value) &&
				                           j < n.size() - 2; j++) {
					value = lap.getSectionTime(n, ++maxColspan);
				}
			}
			cell.setExtraColumns(minColspan - mColumnIndex,
					maxColspan - mColumnIndex);
			// The goal is the series best lap's time at the span's last sector; it stays NaN
			// without a series best.
			double goal = Double.NaN;
			Lap g = r.session.state.series.computeBestLap();
			if (g != null) {
				goal = g.getSectionTime(n, maxColspan);
			}
			// If the delta to bestLap is missing while a value exists, maxColspan keeps stepping
			// right to the first sector with a delta. This only changes where the delta is read;
			// the span already set on the cell is left alone.
			double valueDiff = lap.getSectionDelta(b, n, maxColspan);
			while (!Double.isNaN(value) &&
			       Double.isNaN(valueDiff) &&
			       maxColspan < n.size() - 2) {
				valueDiff = lap
						.getSectionDelta(b, n, ++maxColspan);
			}
			// The record flag is set only for laps not built from splits, with order >= 0, whose
			// time is at or under the goal. A NaN value or goal makes the comparison false.
			r.bindRowCell(cell, lap, b, row, value, valueDiff, highlight,
					!lap.usesSplits &&
					lap.order >= 0 &&
					value <= goal);
			cell.setClickListener(r.secondaryClick);
			// For the secondary click, the payload carries the split starting at the trap before
			// this sector and the split at the trap after it.
			final Object betaBaton = cell.getPayload();
			((SpaceTableBinder.CellPayload)betaBaton).item = lap;
			((SpaceTableBinder.CellPayload)betaBaton).contextA = lap
			                                                            .findSplitStart(lap
					                                                                            .findPreviousNode(n, mColumnIndex));
			((SpaceTableBinder.CellPayload)betaBaton).contextB = lap
			                                                            .findSplit(lap
					                                                                       .findNextNode(n, mColumnIndex));
		}

		public String toString() {
			return "sector;" + mColumnIndex;
		}

		private final int mColumnIndex;
		private final boolean showDelta;
	}

	/**
	 * A cell for splits.
	 */
	final class SplitCell extends RecordCell {
		/**
		 * Column i shows the time at trap i+1, and its header names that trap.
		 */
		SplitCell(int columnIndex,
				boolean showDelta) {
			super(1007, 1008);
			this.mColumnIndex = columnIndex;
			this.showDelta = showDelta;
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			renderer.bindLabelCell(cell, String.format(strings.getString(10, 304, ""), mColumnIndex + 1),
					nodes.get(mColumnIndex + 1).mName, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			SpaceTableBinder r = renderer;
			Lap b = bestLap;
			List<Trap> n = nodes;
			int i = mColumnIndex;
			boolean highlight = showDelta && lap != bestLap;
			final Trap query = n.get(i + 1);
			double value = lap.getTimeAt(query);
			double valueDiff;
			// The best lap itself gets a delta of 0. There is no delta without a best lap or when
			// either time is NaN; otherwise it is own minus best, so 62.5 against 61.0 gives 1.5.
			if (b == lap) {
				valueDiff = 0;
			} else if (b == null) {
				valueDiff = Double.NaN;
			} else {
				double own = lap.getTimeAt(query);
				if (Double.isNaN(own)) {
					valueDiff = Double.NaN;
				} else {
					double best = b.getTimeAt(query);
					valueDiff = Double.isNaN(best) ?
					            Double.NaN :
					            own - best;
				}
			}
			r.bindRowCell(cell, lap, b, row, value, valueDiff, highlight, false);
			cell.setExtraColumns(0, 0);
			cell.setClickListener(r.primaryClick);
			final Object betaBaton = cell.getPayload();
			((SpaceTableBinder.CellPayload)betaBaton).item = lap;
			// When the lap has a split at this trap, its offsets go into valueA and valueB;
			// otherwise those payload values are left as reset.
			Edge edge = lap.findSplit(query);
			if (edge != null) {
				((SpaceTableBinder.CellPayload)betaBaton).valueA = edge.offsetX;
				((SpaceTableBinder.CellPayload)betaBaton).valueB = edge.offsetY;
			}
		}

		public String toString() {
			return "split;" + mColumnIndex;
		}

		private final int mColumnIndex;
		private final boolean showDelta;
	}

	/**
	 * A cell for one statistic of a device channel.
	 */
	final class ChannelCell extends RecordCell {
		/**
		 * kind picks the caption prefix and is handed to the binder; slot is this cell's position
		 * among the page's channel cells, also handed to bindCell.
		 */
		ChannelCell(DeviceChannel s,
				int column,
				int slotIndex) {
			super(1009, 1010);
			this.channel = s;
			this.kind = column;
			this.slot = slotIndex;
		}

		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			String caption;
			// Kinds 200, 201 and 206 each add their own caption string before the unit name,
			// separated by a space. Any other kind shows the unit name alone.
			switch (kind) {
			case 200:
				caption = strings.getString(10, 312, "");
				break;
			case 201:
				caption = strings.getString(10, 311, "");
				break;
			case 206:
				caption = strings.getString(10, 313, "");
				break;
			default:
				caption = "";
				break;
			}
			if (!caption.isEmpty()) {
				caption += " ";
			}
			caption += formatter.getUnitName(channel.channelId);
			renderer.bindLabelCell(cell, caption, formatter.formatDeltaLabel(channel
					.channelId), row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			// Lap rows and track session rows share bindCell; whichever argument does not apply is
			// passed as null.
			renderer.bindCell(selection, cell, null, lap, bestLap, channel, kind, slot, row);
		}

		@Override void drawTrackSession(TableCell cell,
				TrackSession t,
				int row) {
			renderer.bindCell(selection, cell, t, null, null, channel, kind, slot, row);
		}

		public String toString() {
			// The key holds the channel and kind but not the slot, so summary choices survive
			// channel cells being renumbered.
			return String.format("channel;%s;%d", channel.toString(), kind);
		}

		private final DeviceChannel channel;
		private final int kind;
		private final int slot;
	}

	@Override public final void bindSpinner(ViewConfigurator spinner,
			int column,
			int row) {
		Page page = currentPage;
		// Columns past the page's cells use emptyCell. For a summary column the extra columns
		// value is the index of its chosen source, which the spinner shows as the current choice.
		spinner.setSpinnerContent(this, column, row, (column < page.cells.size() ?
		                                              page.cells.get(column) :
		                                              page.emptyCell).getExtraColumns());
		spinner.setBgColor(renderer.pickCellColor(row, false, false));
	}

	/**
	 * Only summary columns report choices (one per candidate spec); every other spec returns 0.
	 */
	@Override public final int getSpinnerItemCount(int column) {
		Page page = currentPage;
		return (column < page.cells.size() ?
		        page.cells.get(column) :
		        page.emptyCell).getColumnCountHint();
	}

	@Override public final void drawSpinnerItem(TableCell cell,
			int column,
			int row,
			int index,
			boolean hovered) {
		Page page = currentPage;
		(column < page.cells.size() ?
		 page.cells.get(column) :
		 page.emptyCell).drawCellAt(cell, row, index, hovered);
		// Padding comes from columnInsets where an entry exists for the column; columns beyond it
		// get zero padding.
		float left = column >= columnInsets.size() ? 0 : columnInsets.get(column).left;
		float right = column < columnInsets.size() ? columnInsets.get(column).right : 0;
		renderer.applyPadding(cell, left, 0.0f, right, 0.0f);
	}

	@Override public final void onSpinnerItemSelected(int column,
			int index) {
		// Only the summary page accepts the choice, and only for an index in range; the choice is
		// then saved. The rebuild recreates SummaryPage so it reads the saved setting, and
		// selectedPageName keeps the same page current.
		if (currentPage.onCellLongClick(column, index)) {
			rebuildPages();
		}
	}

	@Override public final void drawCell(TableCell cell,
			int column,
			int row) {
		Page page = currentPage;
		CellSpec spec = column < page.cells.size() ?
		                page.cells.get(column) :
		                page.emptyCell;
		// Rows below fixedRowCount are headers drawn with drawEmpty. Later rows index into rows
		// after subtracting the header count. A row past the list, or an entry that is neither a
		// Lap nor a TrackSession, is drawn blank.
		if (row < fixedRowCount) {
			spec.drawEmpty(cell, row, false, false);
		} else if (row - fixedRowCount < rows.size()) {
			Object item = rows.get(row - fixedRowCount);
			if (item instanceof Lap) {
				spec.drawItem(cell, (Lap) item, row);
			} else if (item instanceof TrackSession) {
				spec.drawTrackSession(cell, (TrackSession) item, row);
			} else {
				spec.drawBlank(cell, row);
			}
		} else {
			spec.drawBlank(cell, row);
		}
		float left = column >= columnInsets.size() ? 0 : columnInsets.get(column).left;
		float right = column < columnInsets.size() ? columnInsets.get(column).right : 0;
		renderer.applyPadding(cell, left, 0.0f, right, 0.0f);
	}

	@Override public final ChartStyle getViewConfig() {
		return viewConfig;
	}

	@Override public final int getRowCount() {
		// Header rows plus one row per entry; before the first refresh this is just fixedRowCount.
		return rows.size() + fixedRowCount;
	}

	/**
	 * Header rows, lap rows and other entries such as track sessions each use their own base height,
	 * and rows past the list use the lap height. The scaled value is rounded to whole pixels; for
	 * example, 20.4 at scale 1.5 gives 30.6, which rounds to 31.
	 */
	@Override public final float getRowHeight(int row) {
		float baseHeight;
		if (row < fixedRowCount) {
			baseHeight = headerHeight;
		} else if (row - fixedRowCount < rows.size() &&
		           !(rows.get(row - fixedRowCount) instanceof Lap)) {
			baseHeight = subRowHeight;
		} else {
			baseHeight = rowHeight;
		}
		baseHeight *= scale;
		return Math.round(baseHeight);
	}

	@Override public final int getColumnCount() {
		// Only the page's own cells count; emptyCell serves column indexes beyond them when the
		// grid asks.
		return currentPage.cells.size();
	}

	@Override public final float getColumnWidth(int column) {
		// Scaled at each call, so a change to scale takes effect on the next layout pass.
		return (column < currentPage.cells.size() ?
		        currentPage.cells.get(column) :
		        currentPage.emptyCell).getMinWidth() * scale;
	}

	@Override public final float getColumnMinWidth(int column) {
		return (column < currentPage.cells.size() ?
		        currentPage.cells.get(column) :
		        currentPage.emptyCell).getMaxWidth() * scale;
	}

	@Override public final Set<Integer> getFixedRows() {
		return fixedRows;
	}

	@Override public final Set<Integer> getPinnedRows() {
		return pinnedRows;
	}

	@Override public final boolean isSelectable() {
		return currentPage.isSelectable();
	}

	@Override public final CellKind getCellKind(int column,
			int row) {
		// Only header cells can be spinners, and only for specs built with spinner true, which
		// among the specs here are the summary columns.
		if (row < fixedRowCount &&
		    (column < currentPage.cells.size() ?
		     currentPage.cells.get(column) :
		     currentPage.emptyCell).spinner) {
			return CellKind.Spinner;
		}
		return CellKind.Normal;
	}

	@Override public final int getPageCount() {
		return pages.size();
	}

	@Override public final String getPageDisplayName(int i) {
		return pages.get(i).getDisplayName();
	}

	@Override public final String getPageKey(int i) {
		return pages.get(i).toString();
	}

	@Override public final void selectPage(String pageName) {
		// Selecting the page that is already current does nothing; an unknown key falls back to
		// the first page.
		if (!currentPage.toString().equals(pageName)) {
			this.selectedPageName = pageName;
			updateCurrentPage();
		}
	}

	@Override public final void refresh() {
		// Resets the selection cache and the pinned and fixed row sets before rows are rebuilt;
		// fixedRowCount here still comes from the last rebuild.
		selection.reset();
		pinnedRows.clear();
		pinnedRows.add(0);
		pinnedRows.add(1);
		fixedRows.clear();
		for (int i = 0; i < fixedRowCount; i++) {
			fixedRows.add(i);
		}
		rows = new ArrayList<Object>();
		bestLap = null;
		nodes = null;
		// Without a session, rows stays empty and bestLap and nodes stay null, so sector and split
		// pages get no trap columns.
		if (this.session != null) {
			Session session = this.session.getLocation();
			bestLap = session.getNextLap(null);
			this.nodes = session.getNodes();
			// Simple mode lists no standalone laps, no best lap row and no track session rows. It shows
			// only laps found under track sessions, and only those that have an end.
			if (mode != Mode.Simple) {
				// Outside Simple mode, rows start with the lap table's laps, then one extra row
				// from computeBestLap, then each track session followed by its laps.
				for (Lap lap : this.session.state.lapTable
						.getLaps()) {
					// Laps with a labelled owner are listed only when everything is shown
					if (settings.isShowAll() ||
					    lap.owner == null || lap.owner.label == null) {
						rows.add(lap);
					}
				}
				// This lap is appended after the lap table's laps, so it can also show as a row of
				// its own even when it is already listed.
				Lap lap = session.computeBestLap();
				if (lap != null) {
					rows.add(lap);
				}
			}
			// Pending laps under track sessions are listed only when pending display is on.
			boolean pending = settings.isShowPending();
			List<TrackSession>
					trackSessions =
					this.session.getTracks(true, true, false, false);
			for (TrackSession t : trackSessions) {
				if (mode != Mode.Simple) {
					rows.add(t);
				}
				LapState h =
						this.session.state;
				int index = t.session.index;
				// A non-negative track session index looks up channel laps by that index; a negative one
				// asks the lap list instead.
				List<Lap> list = index >= 0 ?
				                 h.lapHolder.byOrder.get(index, null) :
				                 h.lapTable.getLapsFor(index);
				// A track session without a lap list adds only its own row, and none at all in
				// Simple mode.
				if (list != null) {
					for (final Lap s : list) {
						if (pending || !s.pending) {
							if (mode != Mode.Simple || s.end != null) {
								rows.add(s);
							}
						}
					}
				}
			}
		}
		// Pages are rebuilt because sector columns depend on the nodes just loaded and channel
		// pages on the session's tracks.
		rebuildPages();
	}

	/**
	 * Every mode branch of rebuildPages adds at least one page, so pages.get(0) is always valid
	 * after a rebuild.
	 */
	public final void updateCurrentPage() {
		currentPage = pages.get(0);
		if (selectedPageName != null) {
			for (Page v : pages) {
				if (v.toString().equals(selectedPageName)) {
					currentPage = v;
					break;
				}
			}
		}
	}

	private void rebuildPages() {
		// Device type order for channel pages: devices of types 1, 5, 4 and 6 get pages in that
		// order, sorted with DeviceComparator within each type. Devices of any other type get no
		// page.
		List<Integer> types =
				Arrays.asList(1, 5, 4, 6);
		// Channels are gathered only when the session has tracks; otherwise deviceChannels keeps
		// whatever it held.
		if (session != null && !session.getTracks(true, true, false, false).isEmpty()) {
			List<TrackSession>
					trackSessions;
			// deviceChannels is only ever added to, never cleared, so a device or channel seen
			// once keeps its page and columns. The full track session scan runs only while the map is
			// empty; later rebuilds look at the current track session only.
			if (deviceChannels.size() == 0) {
				trackSessions = session
						.getTracks(true, true, false, false);
			} else {
				trackSessions = new ArrayList<TrackSession>();
				if (session.current != null) {
					trackSessions.add(session.current);
				}
			}
			// Indexes the channels of the chosen track sessions by device, limited to the listed
			// types and to the show-all setting.
			SourceIndex index = new SourceIndex(trackSessions,
					types, settings.isShowAll());
			for (DeviceInfo key : index.keys) {
				Set<DeviceChannel>
						s =
						deviceChannels.get(key);
				if (s == null) {
					s = new HashSet<DeviceChannel>();
					deviceChannels.put(key, s);
				}
				Collection<DeviceChannel> channels = index.itemsByKey
						.get(key);
				if (channels != null) {
					for (final DeviceChannel channel : channels) {
						// Channel ids 6 and 30003 are left out of the channel columns; every other
						// channel is added to its device's set, where duplicates collapse.
						switch (channel.channelId) {
						case 6:
						case 30003:
							break;
						default:
							s.add(channel);
							break;
						}
					}
				}
			}
		}

		// All Page objects are recreated, so sector counts, delta mode and summary choices are
		// read afresh on every rebuild.
		pages.clear();

		switch (mode) {
		case Rich:
			fixedRowCount = 1;
			pages.add(new SummaryPage());
			pages.add(new SectorsPage());
			pages.add(new SplitsPage());
			List<DeviceInfo> keys = new ArrayList<DeviceInfo>(deviceChannels.keySet());
			Collections.sort(keys, new DeviceInfo.DeviceComparator());
			for (int type : types) {
				for (final DeviceInfo k : keys) {
					if (k.type == type) {
						pages.add(new ChannelPage(k));
					}
				}
			}
			break;
		case Simple:
			fixedRowCount = 0;
			pages.add(new SimplePage());
			break;
		case Export:
			fixedRowCount = 1;
			pages.add(new SectorsPage());
			pages.add(new SplitsPage());
			List<DeviceInfo> keysB = new ArrayList<DeviceInfo>(deviceChannels.keySet());
			Collections.sort(keysB, new DeviceInfo.DeviceComparator());
			for (int type : types) {
				for (final DeviceInfo k : keysB) {
					if (k.type == type) {
						pages.add(new ChannelPage(k));
					}
				}
			}
			break;
		}

		// Restores the previously selected page by key if it still exists.
		updateCurrentPage();
	}

	/**
	 * The order of cells is the column order. emptyCell, set by each subclass constructor, serves
	 * any column beyond the list.
	 */
	public abstract class Page {
		final List<CellSpec> cells = new ArrayList<CellSpec>();
		CellSpec emptyCell;

		public abstract String getDisplayName();

		/**
		 * Builds the candidate channel columns: diff and start time first, then for type 1 or
		 * UNTYPED one fixed channel cell in slot 0. Then come three cells (kinds 201, 200, 206)
		 * for each channel of the matching device, or of all devices for UNTYPED, each with the
		 * next slot. A type 1 device with two channels gives 2 + 1 + 6 = 9 cells using slots 0 to
		 * 6.
		 */
		protected final List<CellSpec> buildCells(DeviceInfo k) {
			List<CellSpec> cells = new ArrayList<CellSpec>();
			int slotIndex = 0;
			cells.add(new LapDiffCell());
			cells.add(new LapStartTimeCell());
			if (k.type == 1 ||
			    k == DeviceInfo.UNTYPED) {
				cells.add(new ChannelCell(new DeviceChannel(DeviceInfo.TYPE_1,
						2), 0,
						slotIndex));
				slotIndex++;
			}
			List<DeviceInfo> keys = new ArrayList<DeviceInfo>(deviceChannels.keySet());
			Collections.sort(keys, new DeviceInfo.DeviceComparator());
			for (final DeviceInfo i : keys) {
				if (k != DeviceInfo.UNTYPED && !i.equals(k)) {
					continue;
				}
				List<DeviceChannel>
						channels =
						new ArrayList<DeviceChannel>();
				Set<DeviceChannel> set = deviceChannels.get(i);
				if (set != null) {
					channels.addAll(set);
				}
				// Channels within a device are sorted with the formatter-aware order, so columns
				// keep a stable order even though the sets are unordered.
				Collections.sort(channels, new GridLayout2.PrimaryOrderComparator(formatter));
				for (final DeviceChannel s : channels) {
					cells.add(new ChannelCell(s, 201,
							slotIndex++));
					cells.add(new ChannelCell(s, 200,
							slotIndex++));
					cells.add(new ChannelCell(s, 206,
							slotIndex++));
				}
			}
			return cells;
		}

		public boolean isSelectable() {
			return true;
		}

		public boolean onCellLongClick(int column,
				int row) {
			return false;
		}
	}

	/**
	 * Summary page
	 */
	final class SummaryPage extends Page {
		/**
		 * Fixed number and record columns come first, then up to 10 summary columns, each showing
		 * one candidate from buildCells(UNTYPED).
		 */
		public SummaryPage() {
			cells.add(new LapNumberCell());
			cells.add(new LapRecordCell());
			List<CellSpec> cellSpecs = buildCells(DeviceInfo.UNTYPED);
			// For column i, a saved choice under "lapListSummaryColumn" + i wins when some
			// candidate's key matches it. If not, the column takes the first candidate whose key
			// equals that of candidate i, normally candidate i itself. Failing both, it takes
			// candidate 0. If the setting for column 2 holds "lapStartTime", column 2 shows
			// candidate 1.
			int max = 10;
			for (int i = 0; i < max && i < cellSpecs.size(); i++) {
				String key = cellSpecs.get(i).toString();
				String value = settings
						.getSetting("lapListSummaryColumn" + i);
				CellSpec cell = null;
				if (cell == null && value != null) {
					for (int q = 0; q < cellSpecs.size(); q++) {
						CellSpec probe = cellSpecs.get(q);
						String probeValue = probe.toString();
						if (value.equals(probeValue)) {
							cell = new SummaryColumnCell(i, q, cellSpecs);
							break;
						}
					}
				}
				if (cell == null && key != null) {
					for (int q = 0; q < cellSpecs.size(); q++) {
						CellSpec probe = cellSpecs.get(q);
						String probeValue = probe.toString();
						if (key.equals(probeValue)) {
							cell = new SummaryColumnCell(i, q, cellSpecs);
							break;
						}
					}
				}
				if (cell == null) {
					cell = new SummaryColumnCell(i, 0, cellSpecs);
				}
				cells.add(cell);
			}
			// Summary columns past the candidates fall back to a channel-width empty cell.
			emptyCell = new EmptyCell(1009, 1010);
		}

		@Override public String getDisplayName() {
			return strings.getString(10, 307, "");
		}

		@Override public String toString() {
			return "summary";
		}

		/**
		 * Rows on the summary page cannot be selected.
		 */
		@Override public boolean isSelectable() {
			return false;
		}

		@Override public boolean onCellLongClick(int column,
				int row) {
			// The row argument carries the chosen spinner index, which the column uses to pick its
			// new source.
			return (column < cells.size() ?
			        cells.get(column) :
			        emptyCell).onSummaryClick("lapListSummaryColumn", row);
		}
	}

	/**
	 * A summary column showing one selectable cell of the source list.
	 */
	final class SummaryColumnCell extends CellSpec {
		@Override void drawEmpty(TableCell cell,
				int row,
				boolean selected,
				boolean hovered) {
			source.drawEmpty(cell, row, selected, hovered);
		}

		@Override void drawItem(TableCell cell,
				Lap lap,
				int row) {
			source.drawItem(cell, lap, row);
		}

		@Override void drawTrackSession(TableCell cell,
				TrackSession t,
				int row) {
			source.drawTrackSession(cell, t, row);
		}

		@Override void drawBlank(TableCell cell,
				int row) {
			source.drawBlank(cell, row);
		}

		/**
		 * The source is fixed when the cell is built; a new choice takes effect only when the page
		 * is rebuilt.
		 */
		SummaryColumnCell(int id,
				int columnIndex,
				List<CellSpec> cells) {
			this.summaryIndex = id;
			this.sourceIndex = columnIndex;
			this.source = cells.get(columnIndex);
			this.sources = cells;
		}

		@Override float getMinWidth() {
			return source.getMinWidth();
		}

		@Override float getMaxWidth() {
			return source.getMaxWidth();
		}

		@Override public int getExtraColumns() {
			return sourceIndex;
		}

		@Override public void drawCellAt(TableCell cell,
				int row,
				int index,
				boolean hovered) {
			// Draws candidate index's header as a choice; a choice is marked selected whenever it
			// is not hovered.
			sources.get(index).drawEmpty(cell, row, !hovered, hovered);
		}

		@Override public int getColumnCountHint() {
			return sources.size();
		}

		@Override public boolean onSummaryClick(String key,
				int column) {
			// Out-of-range indexes are ignored. Otherwise the chosen candidate's key is saved
			// under the prefix plus this column's number, such as "lapListSummaryColumn3", and
			// true asks the caller to rebuild.
			if (column >= 0 && column < sources.size()) {
				String value = sources.get(column).toString();
				settings.putString(key + summaryIndex, value);
				return true;
			}
			return false;
		}

		private final int summaryIndex;
		private final int sourceIndex;
		private final CellSpec source;
		private final List<CellSpec> sources;
	}

	/**
	 * Lap view
	 */
	final class SimplePage extends Page {
		SimplePage() {
			cells.add(new LapNumberCell());
			cells.add(new LapRecordCell());
			cells.add(new LapDiffCell());
			emptyCell = new EmptyCell(1007, 1008);
		}

		@Override public String getDisplayName() {
			return "";
		}

		@Override public String toString() {
			return "simple";
		}
	}

	/**
	 * Sectors view
	 */
	final class SectorsPage extends Page {
		/**
		 * Delta mode is read once here; SectorCell columns follow the diff column, one per gap
		 * between traps, so 4 traps give 3 sector columns.
		 */
		SectorsPage() {
			final boolean showDelta = LapTimesTable.this.settings
					.isDeltaMode();
			cells.add(new LapNumberCell());
			cells.add(new LapRecordCell());
			cells.add(new LapDiffCell());
			if (nodes != null) {
				for (int i = 0; i < nodes.size() - 1; i++) {
					cells.add(new SectorCell(i, showDelta));
				}
			}
			emptyCell = new EmptyCell(1007, 1008);
		}

		@Override public String getDisplayName() {
			return strings.getString(10, 308, "");
		}

		@Override public String toString() {
			return "sectors";
		}
	}

	/**
	 * Splits view
	 */
	final class SplitsPage extends Page {
		/**
		 * Same layout as the sectors page, with split columns showing the time at each trap after
		 * the first.
		 */
		SplitsPage() {
			final boolean showDelta = LapTimesTable.this.settings
					.isDeltaMode();
			cells.add(new LapNumberCell());
			cells.add(new LapRecordCell());
			cells.add(new LapDiffCell());
			if (nodes != null) {
				for (int i = 0; i < nodes.size() - 1; i++) {
					cells.add(new SplitCell(i, showDelta));
				}
			}
			emptyCell = new EmptyCell(1007, 1008);
		}

		@Override public String getDisplayName() {
			return strings.getString(10, 309, "");
		}

		@Override public String toString() {
			return "splits";
		}
	}

	/**
	 * Channel view
	 */
	final class ChannelPage extends Page {
		private final DeviceInfo k;

		/**
		 * Number and record columns are followed by buildCells(k), which keeps only this device's
		 * channels.
		 */
		ChannelPage(DeviceInfo k) {
			this.k = k;

			cells.add(new LapNumberCell());
			cells.add(new LapRecordCell());
			List<CellSpec> spannableCells = buildCells(k);
			for (CellSpec cellSpec : spannableCells) {
				cells.add(cellSpec);
			}
			emptyCell = new EmptyCell(1009, 1010);
		}

		/**
		 * The page title formats the device's type text into the page caption string.
		 */
		@Override public String getDisplayName() {
			return String.format(strings.getString(10, 310, ""), formatter.getTypeText(k.type));
		}

		/**
		 * The device's string form is the page key that selectPage and selectedPageName match
		 * against.
		 */
		@Override public String toString() {
			return k.toString();
		}
	}
}
