/*
 * Drives an adapter through a ring of AT commands: reset, echo off, linefeeds off and protocol
 * select, then any custom commands, then headers. After the headers comes either a CAN poll
 * session, or a supported-PID probe followed by a polling session. decode is fed each chunk read
 * from the adapter: it puts bytes to send into output, hands complete lines to the active command,
 * and on a lone '>' prompt moves to whatever command the active one picks through duplicate. reset
 * rebuilds the ring and clears the gathered PID bits. onItemSelected and onDismiss add or drop
 * per-channel work in whichever session reset created. Probe results come back through onCleared,
 * which turns the PID bitmaps into a set for the listener.
 */
package app.core;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class ObdInitChain extends BaseDecoder implements SelectionListener2, ChainableNode.Listener {
    private final BaseClient host;
    private final int deviceId;
    private final int maxWaitMs;
    private final int protocolFlags;
    private final int protocolIndex;
    private final boolean useCacheFlag;
    private final boolean cyclic;
    private final boolean oneShot;
    private final boolean useCanProtocol;
    private final String customCommands;
    private final ChunkBuffer lineBuffer;
    private final PidBitmap pidValues;

    /**
     * Set by onTimestamp and passed to formatValue and advance; reset puts it back to
     * Long.MAX_VALUE.
     */
    private long deadline;
    private ChainableNode firstCommand;
    /**
     * useCanProtocol is final, so reset only ever creates one of these two sessions and the other
     * stays null.
     */
    private ObdPollCommand2 mode06Session;
    private ObdPollCommand mode09Session;
    /**
     * Null means the next decode starts the ring again at firstCommand.
     */
    private ChainableNode activeCommand;

    public ObdInitChain(BaseClient host, int deviceId, ChunkMap settings) {
        this.host = host;
        this.deviceId = deviceId;
        maxWaitMs = settings.getInt(2, 1000);
        protocolFlags = settings.getInt(3, 0);
        protocolIndex = settings.getInt(4, 0);
        useCacheFlag = settings.getBoolean(5);
        cyclic = settings.getBoolean(6);
        oneShot = settings.getBoolean(7);
        useCanProtocol = settings.getBoolean(10);
        // Key 11 holds the custom commands as UTF-8 text; null or empty bytes mean there are none.
        byte[] raw = settings.entries.get(11);
        customCommands = (raw == null || raw.length == 0) ? null : new String(raw, StandardCharsets.UTF_8);
        // Holds partial lines between reads. If an append does not fit in 102400 bytes, decode
        // empties the buffer and keeps only the newest chunk.
        lineBuffer = new ChunkBuffer(102400);
        pidValues = new PidBitmap(cyclic);
        reset();
    }

    @Override
    public final synchronized void onTimestamp(long timeoutMs, long ms) {
        deadline = timeoutMs;
    }

    @Override
    public final synchronized int decode(ChunkBuffer input, ChunkBuffer output) {
        // With no output buffer nothing is done and 0 is returned.
        if (output == null) return 0;

        // Output is cleared on each call, so a zero length tells the caller there is nothing to
        // send.
        output.mLength = 0;
        output.offset = 0;
        output.finished = false;

        // On the first call after reset the head command starts and its label is sent; the return
        // value is that command's kind.
        if (activeCommand == null) {
            activeCommand = firstCommand;
            activeCommand.initialize();
            String label = activeCommand.getLabel();
            if (label != null && !label.isEmpty()) {
                byte[] data = label.getBytes();
                output.offset = 0;
                output.finished = false;
                output.data = data;
                output.mLength = data.length;
                return activeCommand.getKind();
            }
        }

        // An empty read sends the active command's name, if it has one, and returns 0.
        if (input.mLength == 0) {
            String name = activeCommand.getName();
            if (name != null && !name.isEmpty()) {
                byte[] data = name.getBytes();
                output.offset = 0;
                output.finished = false;
                output.data = data;
                output.mLength = data.length;
                return 0;
            }
        }

        if (!lineBuffer.append(input.data, input.offset, input.mLength)) {
            lineBuffer.mLength = 0;
            lineBuffer.offset = 0;
            lineBuffer.finished = false;
            lineBuffer.append(input.data, input.offset, input.mLength);
        }

        String line;
        // Each non-empty complete line goes to formatValue; the first non-empty result is
        // returned, and the lines still unread stay buffered for the next call.
        while ((line = lineBuffer.readLine()) != null) {
            if (!line.isEmpty()) {
                String info = activeCommand.formatValue(line, deadline);
                if (info != null && !info.isEmpty()) {
                    byte[] data = info.getBytes();
                    output.offset = 0;
                    output.finished = false;
                    output.data = data;
                    output.mLength = data.length;
                    return 0;
                }
            }
        }

        // A lone '>' prompt means the adapter has finished the current command.
        boolean promptOnly = false;
        // Only a buffer holding exactly one byte counts as a prompt, so a '>' that arrives with
        // other unread text does not advance the ring.
        if (lineBuffer.mLength == 1) {
            lineBuffer.prepare();
            if (lineBuffer.data[0] == '>') {
                lineBuffer.mLength = 0;
                lineBuffer.offset = 0;
                lineBuffer.finished = false;
                promptOnly = true;
            }
        }

        if (promptOnly) {
            // advance must run before duplicate(), because duplicate() picks the following
            // command from the result just recorded.
            activeCommand.advance(deadline);
            activeCommand = activeCommand.duplicate();
            activeCommand.initialize();
            // The new command's label is sent only if it is non-empty, but its kind is returned
            // either way.
            String label = activeCommand.getLabel();
            if (label != null && !label.isEmpty()) {
                byte[] data = label.getBytes();
                output.offset = 0;
                output.finished = false;
                output.data = data;
                output.mLength = data.length;
            }
            return activeCommand.getKind();
        }

        // Without a prompt the command is still waiting, so nothing is sent.
        return 0;
    }

    @Override
    public final synchronized void reset() {
        lineBuffer.mLength = 0;
        lineBuffer.offset = 0;
        lineBuffer.finished = false;
        // Long.MAX_VALUE means no deadline applies until onTimestamp sets one.
        deadline = Long.MAX_VALUE;
        // Drops the PID bits from the last probe so that a new probe starts empty.
        pidValues.bits.clear();

        List<ChainableNode> chain = new ArrayList<>();
        chain.add(new ResetCommand());
        chain.add(new EchoCommand(maxWaitMs));
        chain.add(new DisableLinefeedsCommand());
        chain.add(new SetProtocolCommand(protocolIndex));

        // Splits on the two characters backslash and n, a literal "\n" in the text, not on a
        // newline character; parts that are blank after trimming are skipped.
        String[] words = (customCommands == null || customCommands.length() == 0)
                ? null : customCommands.split("\\\\n");
        if (words != null && words.length > 0) {
            for (String word : words) {
                String cmd = word.trim();
                if (!cmd.isEmpty()) chain.add(new CustomCommand(cmd));
            }
        }

        // The CAN path goes straight from headers-on to the poll session; the other path turns
        // headers off and probes supported PIDs before the polling session.
        if (useCanProtocol) {
            chain.add(new HeadersCommand(true));
            mode09Session = new ObdPollCommand(host, deviceId, protocolFlags, this);
            chain.add(mode09Session);
        } else {
            chain.add(new HeadersCommand(false));
            chain.add(new ProtocolProbeCommand(oneShot, cyclic, pidValues, this));
            // The previous polling session, null on the first reset, is passed to the new one's
            // constructor.
            mode06Session = new ObdPollCommand2(host, mode06Session, deviceId, protocolFlags,
                    useCacheFlag, oneShot, pidValues, this);
            chain.add(mode06Session);
        }

        // Every node's next is the head, so returning next restarts the ring at ATZ. Each node's
        // previous is set to the node after it in the list, which is how the probe hands over to
        // the polling session. The last node's previous is not set here, and the four fixed
        // commands make the list non-empty.
        if (!chain.isEmpty()) {
            firstCommand = chain.get(0);
            ChainableNode prev = null;
            for (ChainableNode cmd : chain) {
                cmd.setNext(firstCommand);
                if (prev != null) prev.setPrevious(cmd);
                prev = cmd;
            }
        }

        // The next decode call starts the ring again from the head.
        activeCommand = null;
    }

    @Override
    public final synchronized void onDismiss() {
        // Rewinds the polling session's indexes and cycle count and empties both PID lists, or
        // clears the CAN session's request tables.
        if (mode06Session != null) {
            mode06Session.primaryIndex = 0;
            mode06Session.secondaryIndex = 0;
            mode06Session.cycleCount = 0;
            mode06Session.primaryPids.clear();
            mode06Session.secondaryPids.clear();
        }
        if (mode09Session != null) {
            mode09Session.pendingByPid.clear();
            mode09Session.requests.clear();
        }
    }

    @Override
    public final synchronized void onItemSelected(DeviceInfo2 channel, int category) {
        if (mode06Session != null) {
            // Only channels of type 5 reach the polling session; category 1 goes to the secondary
            // list and any other category to the primary list.
            if (channel.deviceType == 5) {
                List groups;
                switch (category) {
                    case 1:
                        groups = mode06Session.secondaryPids;
                        break;
                    default:
                        groups = mode06Session.primaryPids;
                        break;
                }
                // Channels with the same PID share one group; when none matches, a new group is
                // created with this category.
                int pid = channel.pid;
                ObdPollCommand2.PidGroup group = null;
                Iterator iterator = groups.iterator();
                while (iterator.hasNext()) {
                    ObdPollCommand2.PidGroup candidate = (ObdPollCommand2.PidGroup) iterator.next();
                    if (candidate.getPid() == pid) {
                        group = candidate;
                        break;
                    }
                }
                if (group == null) {
                    group = new ObdPollCommand2.PidGroup(category);
                    groups.add(group);
                }
                group.entries.add(new ObdPollCommand2.PidEntry(mode06Session.scheduler, channel));
            }
        }
        if (mode09Session != null) {
            // The CAN session takes type 12 channels with a nonzero category. Each request is
            // indexed by PID and also appended to the flat list, so selecting the same channel
            // twice adds two requests.
            if (channel.deviceType == 12 && category != 0) {
                List<ObdPollCommand.Request> requests = mode09Session.pendingByPid.get(channel.pid);
                if (requests == null) {
                    requests = new ArrayList<>();
                    mode09Session.pendingByPid.put(channel.pid, requests);
                }
                ObdPollCommand.Request request = mode09Session.new Request(mode09Session.transport, channel);
                requests.add(request);
                mode09Session.requests.add(request);
            }
        }
    }

    @Override
    public final void onCleared() {
        PidBitmap bitmap = pidValues;
        Set<Integer> pids = new HashSet<>();
        int size = bitmap.bits.size();

        for (int i = 0; i < size; i++) {
            int base = bitmap.bits.keyAt(i);
            int bits = bitmap.bits.valueAt(i).intValue();

            // Each set bit, from the most significant down, marks a supported PID after the base.
            for (int bit = 0; bit < 32; bit++) {
                // For example, base 256 with bits 0x80000001 adds PID 257 from the top bit and PID
                // 288 from the bottom bit.
                int pid = base + bit + 1;
                if ((bits << bit & 0x80000000) == 0x80000000) {
                    pids.add(pid);
                }
            }
        }

        if (listener != null) {
            // Reported under type 5, the same type that onItemSelected routes to the polling
            // session.
            listener.onSelectionChanged(5, pids);
        }
    }

    @Override
    public final void onChanged(RecordBuffer record) {
        if (listener != null) {
            // Results from either session are forwarded to the listener unchanged.
            listener.onResult(record);
        }
    }

    static final class ResetCommand extends AtCommand {
        public ResetCommand() {
            super("ATZ", 1000, true);
        }
    }

    static final class EchoCommand extends AtCommand {
        public EchoCommand(int labelResId) {
            super("ATE0", labelResId, false);
        }
    }

    static final class DisableLinefeedsCommand extends AtCommand {
        public DisableLinefeedsCommand() {
            super("ATL0", 0, false);
        }
    }

    static final class SetProtocolCommand extends AtCommand {
        public SetProtocolCommand(int index) {
            // Index 0 sends ATSP0; any other index n sends ATSPA followed by n, so 6 gives ATSPA6.
            super(index == 0 ? "ATSP0" : "ATSPA" + index, 1000, false);
        }
    }

    static final class HeadersCommand extends AtCommand {
        public HeadersCommand(boolean includeStatus) {
            // ATH1 when true and ATH0 otherwise.
            super(includeStatus ? "ATH1" : "ATH0", 0, false);
        }
    }

    static final class CustomCommand extends AtCommand {
        public CustomCommand(String text) {
            // Each custom line is sent as entered, already trimmed by reset.
            super(text, 100, true);
        }
    }
}
