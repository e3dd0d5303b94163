/*
 * Asks the adapter which PIDs are supported, one 32-PID range at a time, and merges each four-byte
 * reply into the shared PidBitmap under that range's base PID. advance turns reply lines into
 * bits, and duplicate counts failures to choose the next step. That step is to repeat this
 * command, restart the ring through next, or end probing by reporting through onCleared and moving
 * to previous.
 */
package app.core;

import java.util.ArrayList;

public final class ProtocolProbeCommand extends AtCommand {
    private final boolean oneShot;
    private final boolean cyclic;
    private final ChainableNode.Listener listener;
    private final PidBitmap pidValues;
    private final ResponseParser parser;
    private final ArrayList<ProbeTarget> probes;

    private int columnIndex;
    private int failureCount;
    private ProbeTarget currentProbe;

    public ProtocolProbeCommand(boolean oneShot, boolean cyclic, PidBitmap pidValues, ChainableNode.Listener listener) {
        super(null, 100, false);
        this.listener = listener;
        this.oneShot = oneShot;
        this.cyclic = cyclic;
        this.pidValues = pidValues;
        parser = new ResponseParser();
        probes = new ArrayList<>();

        for (int i = 0; i < 8; i++) {
            // (i << 5) + 256 gives the bases 256, 288, and so on up to 480, each 32 above the
            // last, one for each bit of a reply.
            DeviceInfo2 channel = new DeviceInfo2(5, 0, (i << 5) + 256, null, true, -1);
            probes.add(new ProbeTarget(channel));
        }

        columnIndex = 0;
    }

    @Override
    public final void initialize() {
        super.initialize();
        currentProbe = (columnIndex < probes.size()) ? probes.get(columnIndex) : null;
    }

    @Override
    public final String getLabel() {
        // Past the last probe the label falls back to PID 256.
        return currentProbe != null
                ? ObdPollCommand2.formatPid(currentProbe.channel.pid) + "\r"
                : ObdPollCommand2.formatPid(256) + "\r";
    }

    @Override
    public final void advance(long timestampMs) {
        super.advance(timestampMs);

        if (result == Result.UnrecognizedLines) {
            if (currentProbe != null) {
                for (String line : lines) {
                    // Only lines that match the current PID and carry exactly four data bytes are
                    // used.
                    if (parser.matches(line, currentProbe.channel.pid) && parser.scanner.byteCount - parser.start == 4) {
                        int bits = 0;
                        byte[] bytes = parser.scanner.bytes;
                        int offset = parser.start;
                        int end = parser.scanner.byteCount;
                        int remaining = 32;

                        // Bytes fill from the top down; for example, bytes 0xBE 0x1F 0xA8 0x13
                        // give 0xBE1FA813.
                        while (offset < end && remaining > 0) {
                            remaining -= 8;
                            bits |= (bytes[offset] & 0xFF) << remaining;
                            offset++;
                        }

                        // ORing with the stored value makes repeated replies for the same base
                        // merge rather than overwrite.
                        bits |= pidValues.bits.get(currentProbe.channel.pid, 0).intValue();
                        pidValues.bits.put(currentProbe.channel.pid, bits);
                    }
                }
            }

            // Any unrecognized-lines result becomes Data, even when no line matched, so duplicate
            // counts it as a success.
            result = Result.Data;
        }
    }

    @Override
    public final ChainableNode duplicate() {
        // NoData adds 1, UnableToConnect adds 4, and Data clears the count.
        switch (result) {
            case NoData:
                failureCount++;
                break;
            case UnableToConnect:
                failureCount += 4;
                break;
            case Data:
                failureCount = 0;
                break;
            default:
                break;
        }

        if (!cyclic) {
            // Below 20 failures, or in oneShot mode, a Data result moves to the next range and any
            // other result retries. At 20 or more the ring restarts through next; five
            // UnableToConnect results in a row reach 20.
            if (failureCount < 20 || oneShot) {
                if (result == Result.Data) {
                    failureCount = 0;
                    columnIndex++;
                }
            } else {
                failureCount = 0;
                columnIndex = 0;
                return next;
            }
        } else if (result == Result.Data || failureCount >= 3 || oneShot) {
            failureCount = 0;
            columnIndex++;
        }

        // Probing stops past the last range or when accepts is false for the next probe. The
        // gathered PIDs are then published and control passes to previous.
        boolean reset = true;
        if (columnIndex < probes.size()) {
            ProbeTarget target = probes.get(columnIndex);
            reset = !pidValues.accepts(target.channel.pid, target.channel.hasEquation);
        }

        if (reset) {
            failureCount = 0;
            columnIndex = 0;
            if (listener != null) {
                listener.onCleared();
            }
            return previous;
        }

        // Returning this repeats the probe for the current index, and a fresh initialize picks the
        // target again.
        return this;
    }

    static final class ProbeTarget {
        final DeviceInfo2 channel;

        public ProbeTarget(DeviceInfo2 channel) {
            this.channel = channel;
        }
    }
}
