/*
 * Holds a list of twelve Slot records, each created inactive with every bound and index set to
 * Integer.MAX_VALUE, and an empty SparseArray of slots keyed by int.
 */
package app.core;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public final class SlotTable {

  public List<Slot> slots;
  public SparseArray<Slot>  slotPool;

  public SlotTable() {
    slots    = new ArrayList<>();
    slotPool = new SparseArray<>();
    for (int i = 0; i < 12; i++) {
      slots.add(new Slot());
    }
  }

  public final static class Slot {

    public boolean active;
    public int minValue;
    public int maxValue;
    public int lowIndex;
    public int highIndex;

    /**
     * Only code in this package can create slots.
     */
    protected Slot() {
      this.active = false;
      this.minValue = Integer.MAX_VALUE;
      this.maxValue = Integer.MAX_VALUE;
      this.lowIndex = Integer.MAX_VALUE;
      this.highIndex = Integer.MAX_VALUE;
    }

  }

}
