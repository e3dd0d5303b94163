package app.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One command of an OBD adapter's command ring (ObdInitChain). It sends its text after waiting
 * getKind() milliseconds, collects the adapter's reply lines until the '>' prompt, and then
 * classifies the reply in advance. duplicate picks the command that follows: the one after it in
 * the ring (previous) once the adapter answered as expected, else the head of the ring (next).
 */
public class AtCommand extends ChainableNode {

    /**
     * How the adapter answered the last time. Subclasses turn UnrecognizedLines into Data once
     * they have read their values from lines.
     */
    public enum Result {
        None,
        Ok,
        Data,
        NoData,
        UnableToConnect,
        UnknownCommand,
        Error,
        UnrecognizedLines
    }

    private final String command;
    private final int delay;
    private final boolean anyReply;
    /** Reply lines that are no status message of the adapter, and NO DATA, in the order they came. */
    protected final List<String> lines;
    protected Result result;
    private boolean ok;
    private boolean noData;
    private boolean unableToConnect;
    private boolean unknownCommand;
    private boolean error;

    /**
     * @param command  the text sent (without its CR), or null when a subclass builds it
     * @param delay    milliseconds to wait before the command is sent
     * @param anyReply true when any reply lets the ring go on, false when it needs an "OK"
     */
    public AtCommand(String command, int delay, boolean anyReply) {
        this.command = command;
        this.delay = delay;
        this.anyReply = anyReply;
        this.lines = new ArrayList<String>();
        this.result = Result.None;
    }

    @Override
    public int getKind() {
        return delay;
    }

    /**
     * Nothing is sent while the command waits for its reply.
     */
    @Override
    public String getName() {
        return null;
    }

    @Override
    public void initialize() {
        lines.clear();
        result = Result.None;
        ok = false;
        noData = false;
        unableToConnect = false;
        unknownCommand = false;
        error = false;
    }

    @Override
    public String getLabel() {
        return command != null ? command + "\r" : null;
    }

    /**
     * Takes one reply line. The adapter's echo of the command and its progress messages are
     * dropped; status messages are noted, NO DATA and anything else is kept in lines. Returns no
     * text.
     */
    @Override
    public String formatValue(String line, long timeOffset) {
        String text = line.trim();
        if (text.length() == 0 || text.equals(command) || text.startsWith("SEARCHING")) {
            return null;
        }
        String upper = text.toUpperCase();
        if (upper.equals("OK")) {
            ok = true;
        } else if (upper.equals("?")) {
            unknownCommand = true;
        } else if (upper.contains("NO DATA")) {
            noData = true;
            lines.add(text);
        } else if (upper.contains("UNABLE TO CONNECT")) {
            unableToConnect = true;
        } else if (upper.contains("ERROR") || upper.equals("STOPPED") || upper.equals("BUFFER FULL")) {
            error = true;
        } else {
            lines.add(text);
        }
        return null;
    }

    /**
     * The prompt came: the reply is complete.
     */
    @Override
    public void advance(long timeOffset) {
        if (!lines.isEmpty() && !noData) {
            result = Result.UnrecognizedLines;
        } else if (unknownCommand) {
            result = Result.UnknownCommand;
        } else if (unableToConnect) {
            result = Result.UnableToConnect;
        } else if (noData) {
            result = Result.NoData;
        } else if (error) {
            result = Result.Error;
        } else if (ok) {
            result = Result.Ok;
        } else {
            result = Result.None;
        }
    }

    @Override
    public ChainableNode duplicate() {
        if (anyReply || result == Result.Ok) {
            return previous;
        }
        return next;
    }
}
