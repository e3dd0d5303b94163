package app.core;

import android.util.SparseArray;

/**
 * The mode 01 PIDs that the vehicle reports as supported. bits maps each probe PID (0x0100,
 * 0x0120, ... 0x01E0) to the 32-bit mask of its reply: the most significant bit stands for the
 * PID right after the probe.
 */
public final class PidBitmap {
    public final SparseArray<Integer> bits;
    private final boolean acceptAll;

    /**
     * @param acceptAll true when the vehicle's capabilities are to be ignored
     */
    public PidBitmap(boolean acceptAll) {
        this.bits = new SparseArray<Integer>();
        this.acceptAll = acceptAll;
    }

    /**
     * Whether pid may be requested. Only PIDs that take part in the check (checked) and lie in a
     * probed mode 01 range are looked up; 0x0100 itself is always supported.
     */
    public final boolean accepts(int pid, boolean checked) {
        if (acceptAll || !checked || pid <= 0x0100 || pid > 0x01FF + 1) {
            return true;
        }
        int base = 0x0100 + ((pid - 0x0101) / 32) * 32;
        Integer mask = bits.get(base);
        if (mask == null) {
            return false;
        }
        int bit = pid - base - 1;
        return ((mask.intValue() << bit) & 0x80000000) != 0;
    }
}
