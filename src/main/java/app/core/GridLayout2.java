/*
 * Computes rectangles for a grid of cells whose columns and rows are sized by optional weights,
 * where any cell may instead hold a nested grid that subdivides its rectangle. The constructor and
 * setSubGrid rebuild flatIds by a depth-first walk, so item positions follow the nested reading
 * order. setColor lays out every leaf into cellBounds keyed by leaf id, so getItemDrawer returns
 * null until setColor has run. Two comparators order DeviceChannel entries, putting channel id 0
 * before the others.
 */
package app.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public final class GridLayout2 implements DrawerModel {

   private int columns;
   private int rows;
   private float spacing;
   private float padding;
   /**
    * One id per cell in row-major order; it needs at least columns * rows entries, and entries at
    * cells holding a sub-grid are never read.
    */
   private List<Integer> leafIds;
   /**
    * Nested grids keyed by cell index; a later setSubGrid for the same index replaces the earlier
    * one.
    */
   private HashMap<Integer, GridLayout2> subGrids;
   /**
    * Missing keys count as weight 1.0, so an empty map gives equal rows.
    */
   public HashMap<Integer, Float> rowWeights;
   public HashMap<Integer, Float> columnWeights;
   /**
    * Filled only by setColor and keyed by leaf id rather than by position.
    */
   private HashMap<Integer, Bounds> cellBounds;
   /**
    * Leaf ids flattened depth-first, used for position and membership lookups.
    */
   private List<Integer> flatIds;


  public GridLayout2() {
  }

   // Entries with channel id 0 sort first; the rest sort by their resolved label.
   static int compareEntries(ValueFormatter resolver, DeviceChannel a, DeviceChannel b) {
      // Two zero ids compare equal, so neither is resolved to a label.
      if(a.channelId == 0) {
         return b.channelId == 0 ? 0 : -1;
      } else if(b.channelId == 0) {
         return 1;
      } else {
         String aName = resolver.formatDeltaLabel(a.channelId);
         String bName = resolver.formatDeltaLabel(b.channelId);
         return aName.compareTo(bName);
      }
   }

   public GridLayout2(int columns, int rows, float spacing, float padding, List<Integer> leafIds) {
      this.leafIds = leafIds;
      this.columns = columns;
      this.rows = rows;
      this.spacing = spacing;
      this.padding = padding;
      this.subGrids = new HashMap();
      this.rowWeights = new HashMap();
      this.columnWeights = new HashMap();
      this.cellBounds = new HashMap();
      this.flatIds = new ArrayList();
      // subGrids is still empty here, so flatIds starts as a plain copy of leafIds.
      this.collectLeafIds(this.flatIds);
   }


   /**
    * Numbers the cells 0 to w*h-1 row by row; w is the column count and h the row count, both with
    * spacing and padding 4.
    */
   public static GridLayout2 create(int w, int h) {
      ArrayList ids = new ArrayList();

      for(int i = 0; i < w * h; ++i) {
         ids.add(Integer.valueOf(i));
      }

      return new GridLayout2(w, h, 4.0F, 4.0F, ids);
   }

   /**
    * The sub-grid inherits this grid's spacing but gets zero padding, so its cells meet the parent
    * cell's edges.
    */
   public GridLayout2 setSubGrid(int position, int cols, int rows, List<Integer> leafIds) {
      this.subGrids.put(Integer.valueOf(position), new GridLayout2(cols, rows, this.spacing, 0.0F, leafIds));
      // Cleared before rebuilding, because collectLeafIds only appends.
      this.flatIds.clear();
      this.collectLeafIds(this.flatIds);
      return this;
   }

   @Override
   public int getItemCount() {
      return this.flatIds.size();
   }

   @Override
   public int getItemId(int position) {
      // Any position at or past the end yields -1 rather than throwing.
      return position < this.flatIds.size()?this.flatIds.get(position).intValue():-1;
   }

   @Override
   public boolean hasItem(int col) {
      return this.flatIds.contains(Integer.valueOf(col));
   }

   @Override
   public Bounds getItemDrawer(int position) {
      // Looks up by leaf id, which matches the position only while ids equal their flat index, as
      // with create.
      return this.cellBounds.get(Integer.valueOf(position));
   }

   @Override
   public void setColor(float width, float height, float scale) {
      // Starting from an empty map drops bounds of leaves that are no longer present.
      this.cellBounds.clear();
      Bounds area = new Bounds(0.0F, 0.0F, width, height);
      this.layoutCells(this.cellBounds, area, scale);
   }

   private void collectLeafIds(List<Integer> result) {
      int cellCount = this.columns * this.rows;

      for(int i = 0; i < cellCount; ++i) {
         GridLayout2 subGrid = this.subGrids.get(Integer.valueOf(i));
         if(subGrid != null) {
            subGrid.collectLeafIds(result);
         } else {
            // Reached only for cells without a sub-grid, so ids under a sub-grid slot are skipped.
            Integer id = this.leafIds.get(i);
            result.add(id);
         }
      }

   }

   // Splits the area into weighted columns and rows, recursing into sub-grids.
   private void layoutCells(HashMap<Integer, Bounds> cellBounds, Bounds area, float scale) {
      // Spacing and padding are scaled together with the area, while weights stay relative.
      float gap = this.spacing * scale;
      float inset = this.padding * scale;
      float totalColumnWeight = 0.0F;

      int i;
      for(i = 0; i < this.columns; ++i) {
         Float weightValue = this.columnWeights.get(Integer.valueOf(i));
         float weight;
         if(weightValue != null) {
            weight = weightValue.floatValue();
         } else {
            weight = 1.0F;
         }

         totalColumnWeight += weight;
      }

      float totalRowWeight = 0.0F;

      for(i = 0; i < this.rows; ++i) {
         Float weightValue = this.rowWeights.get(Integer.valueOf(i));
         float weight;
         if(weightValue != null) {
            weight = weightValue.floatValue();
         } else {
            weight = 1.0F;
         }

         totalRowWeight += weight;
      }

      // Space left after both insets and the gaps between tracks is shared by weight; e.g. a width
      // of 100, inset 4, two columns and gap 4 leaves 88, giving a unit of 44 with equal weights.
      float freeHeight = area.bottom - area.top - 2.0F * inset - (float)(this.rows - 1) * gap;
      float rowUnit = freeHeight / totalRowWeight;
      float freeWidth = area.right - area.left - 2.0F * inset - (float)(this.columns - 1) * gap;
      float columnUnit = freeWidth / totalColumnWeight;
      Float[] columnStarts = new Float[this.columns];
      // Continuing that example, columns start at 4 and 52 and end at 48 and 96.
      float x = inset + area.left;

      for(i = 0; i < this.columns; ++i) {
         Float start = Float.valueOf(x);
         columnStarts[i] = start;
         Float weightValue = this.columnWeights.get(Integer.valueOf(i));
         float weight;
         if(weightValue != null) {
            weight = weightValue.floatValue();
         } else {
            weight = 1.0F;
         }

         // Each start adds the previous track's share plus one gap; weights 2 and 1 over 88 give
         // shares of about 58.7 and 29.3.
         x += weight * columnUnit + gap;
      }

      Float[] rowStarts = new Float[this.rows];
      float y = inset + area.top;

      for(i = 0; i < this.rows; ++i) {
         Float start = Float.valueOf(y);
         rowStarts[i] = start;
         Float weightValue = this.rowWeights.get(Integer.valueOf(i));
         float weight;
         if(weightValue != null) {
            weight = weightValue.floatValue();
         } else {
            weight = 1.0F;
         }

         y += weight * rowUnit + gap;
      }

      int cellCount = this.columns * this.rows;

      for(i = 0; i < cellCount; ++i) {
         int column = i % this.columns;
         // Cell index i maps row-major, matching the order of leafIds and subGrids keys.
         int row = i / this.columns;
         float left = columnStarts[column].floatValue();
         float top = rowStarts[row].floatValue();
         float columnStart = columnStarts[column].floatValue();
         Float columnWeightValue = this.columnWeights.get(Integer.valueOf(column));
         float columnWeight;
         if(columnWeightValue != null) {
            columnWeight = columnWeightValue.floatValue();
         } else {
            columnWeight = 1.0F;
         }

         float right = columnStart + columnWeight * columnUnit;
         float rowStart = rowStarts[row].floatValue();
         Float rowWeightValue = this.rowWeights.get(Integer.valueOf(row));
         float rowWeight;
         if(rowWeightValue != null) {
            rowWeight = rowWeightValue.floatValue();
         } else {
            rowWeight = 1.0F;
         }

         Bounds cell = new Bounds(left, top, right, rowStart + rowWeight * rowUnit);
         GridLayout2 subGrid = this.subGrids.get(Integer.valueOf(i));
         if(subGrid != null) {
            // The nested grid writes its own leaves into the same shared map, using this cell as
            // its area.
            subGrid.layoutCells(cellBounds, cell, scale);
         } else {
            Integer id = this.leafIds.get(i);
            cellBounds.put(id, cell);
         }
      }

   }

  /**
   * Orders first by ChannelVisibility.toIndex of each channel id, then by compareEntries on ties.
   */
  public static final class PrimaryOrderComparator implements Comparator
  {
    private final ValueFormatter resolver;

    @Override
    public int compare(Object lhs, Object rhs) {
      DeviceChannel a = (DeviceChannel)lhs;
      DeviceChannel b = (DeviceChannel)rhs;
      // Subtraction of the two indexes gives the sign of the order.
      int diff = ChannelVisibility.toIndex(a.channelId) - ChannelVisibility.toIndex(b.channelId);
      return diff == 0?GridLayout2.compareEntries(this.resolver, a, b):diff;
    }

    public PrimaryOrderComparator(ValueFormatter resolver) {
      this.resolver = resolver;
    }
  }

  /**
   * Orders entries by compareEntries alone.
   */
  public static final class SecondaryOrderComparator implements Comparator
  {
    private final ValueFormatter resolver;

    @Override
    public int compare(Object lhs, Object rhs) {
      DeviceChannel a = (DeviceChannel)lhs;
      DeviceChannel b = (DeviceChannel)rhs;
      return GridLayout2.compareEntries(this.resolver, a, b);
    }

    public SecondaryOrderComparator(ValueFormatter resolver) {
      this.resolver = resolver;
    }
  }

}
