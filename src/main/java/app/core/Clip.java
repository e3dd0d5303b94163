package app.core;

import java.util.ArrayList;
import java.util.List;

public final class Clip {
    public int layer;
    public double start;
    public double length;
    public double lowEdge;
    public double highEdge;

    public String name;
    public String label;
    public boolean visible;
    public boolean active;
    public boolean shared;
    public boolean locked;

    private int depth;
    public Clip parent;

    public ViewportState stats;

    /**
     * With no parent this is start itself, not start plus length. With a parent, it adds up
     * through the chain. For example, root start 10 and length 5 gives a child 15, and a child
     * length of 3 gives a grandchild 18.
     */
    public final double getEnd() {
        double result;
        if (this.parent != null) {
            result = this.parent.getEnd() + this.parent.length;
        } else {
            result = this.start;
        }
        return result;
    }

    public final boolean isActive() {
        // Needs its own flag plus either a numeric start or an active parent. A NaN start with no
        // parent is inactive.
        return this.active && (
            !Double.isNaN(this.start) ||
            (this.parent != null && this.parent.isActive())
        );
    }

    public Clip() { }
    public Clip(int layer, double start, double length, boolean active, boolean shared) {
        this.layer  = layer;
        this.start  = start;
        this.length = length;
        this.name = null;
        this.visible = false;
        this.active = active;
        this.shared = shared;
        this.locked = false;
        this.depth = 0;
        // Edges stay NaN until computeEdges runs with a track session and a numeric start.
        this.lowEdge = this.highEdge = Double.NaN;
        this.stats = new ViewportState();
    }
    public Clip(String name, int layer, String label, double start, boolean visible, boolean active, boolean locked) {
        // Named spans start with length 0 and are not shared.
        this(layer, start, 0, active, false);
        this.name = name;
        this.label = label;
        this.visible = visible;
        this.locked = locked;
    }

    public final Occurrence toSpan() {
        // Uses the same position rule as computeEdges.
        return new Occurrence(this, this.parent != null
                ? this.parent.getEnd() + this.parent.length
                : this.start, this.length,
                this.lowEdge, this.highEdge);
    }

    /**
     * Pieces are rebuilt once per frozen span, so each later frozen span works on what the earlier
     * ones left. An overlapping piece is kept whole. Otherwise a piece yields up to two new
     * pieces: one from its start to the frozen span's start, and one from the frozen span's end to
     * its own end. A piece matching neither case is dropped.
     */
    public final ArrayList<Occurrence> subtract(List<Clip> frozen) {
        ArrayList<Occurrence> list = new ArrayList<Occurrence>();
        list.add(toSpan());
        for (Clip location : frozen) {
            // Frozen spans on other layers count only when they are shared.
            if (location.layer != this.layer && !location.shared) {
                continue;
            }
            ArrayList<Occurrence> mods = new ArrayList<Occurrence>();
            for (Occurrence m : list) {
                Occurrence r;
                Occurrence l = (m.overlaps(location.toSpan()))
                    ? m // an overlapping span is kept whole
                    : m.start < location.toSpan().start
                        ? new Occurrence(
                            m.series,
                            m.start,
                            location.toSpan().start - m.start,
                            m.peak, location.toSpan().peak)
                        : null;
                if (l != null) {
                    mods.add(l);
                }

                r = (m.overlaps(location.toSpan()))
                    ? null
                    : m.getEnd() > location.toSpan().getEnd()
                        ? new Occurrence(m.series,
                                location.toSpan().getEnd(),
                                m.getEnd() - location.toSpan().getEnd(),
                                location.toSpan().weight, m.weight)
                        : null;
                if (r != null) {
                    mods.add(r);
                }
            }
            list = mods;
        }
        return list;
    }

    public final void computeEdges(TrackSession trackSession) {
        final double start = this.parent != null
                ? this.parent.getEnd() + this.parent.length
                : this.start;
        // With no track session or a NaN start, the edges keep their previous values.
        if (trackSession != null && !Double.isNaN(start)) {
            int tunnel = trackSession.threshold;
            CacheEntry store = trackSession.getStore();
            this.lowEdge = store != null
                    ? store.estimate(tunnel, Integer.MAX_VALUE, 2, 20, start)
                    : Double.NaN;
            if (Double.isNaN(this.lowEdge)) {
                // A missing low edge falls back to 0.0.
                this.lowEdge = 0.0;
            }
            // For example, start 10 and length 5 looks up the high edge at 15.
            double end = start + this.length;
            CacheEntry endStore = trackSession.getStore();
            this.highEdge = endStore != null
                    ? endStore.estimate(tunnel, Integer.MAX_VALUE, 2, 20, end)
                    : Double.NaN;
            if (Double.isNaN(this.highEdge)) {
                // A missing high edge falls back to the track session's percentile(3), and to 0.0
                // if that is NaN too.
                double v = trackSession.stats.values.getDouble(3);
                this.highEdge = Double.isNaN(v) ? 0.0 : v;
            }
        }
    }
}
