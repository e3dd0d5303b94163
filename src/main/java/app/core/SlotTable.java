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
    public int valueMin;
    public int valueMax;
    public int channelMin;
    public int channelMax;

    protected Slot() {
      this.active = false;
      this.valueMin = Integer.MAX_VALUE;
      this.valueMax = Integer.MAX_VALUE;
      this.channelMin = Integer.MAX_VALUE;
      this.channelMax = Integer.MAX_VALUE;
    }

  }

}
