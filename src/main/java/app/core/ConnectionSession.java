package app.core;

import java.util.Collections;
import java.util.List;

/**
 * The live device session of the vehicle screen: the device that the screen connects to by hand
 * (pending), its connection, opened through the connection manager, and the dispatcher (channel)
 * that hands the device's records to the screens listening. Screens that show the session hold it
 * (acquire, release); disconnect closes it once no holder is left, so the connection outlives a
 * screen that is only stopped.
 */
public final class ConnectionSession {
    private final AppContext appContext;
    /** The device to connect to, or that the open session is connected to. */
    public PendingRequest pending;
    /** The listener of the device's records; null while no session is open. */
    public ResponseDispatcher channel;
    /** The open connection, or null. */
    public BaseConnection connection;
    /** Where the data of the open connections goes; the connection manager sets it. */
    public SelectionListener selectionListener;
    private int holders;

    public ConnectionSession(AppContext appContext) {
        this.appContext = appContext;
    }

    public void acquire() {
        holders++;
    }

    public void release() {
        if (holders > 0) {
            holders--;
        }
    }

    /**
     * Builds the pending device's connection in the connection manager with channel as its
     * listener, makes its first command the active one and connects.
     */
    public void open() {
        channel = new ResponseDispatcher(appContext.getFileHelper());
        List<ExpertCommandBuilder> builders = ExpertCommandBuilder.buildFromSpecs(appContext, Collections.singletonList(pending), true);
        appContext.connectionManager.createConnections(builders, channel, null, false);
        connection = appContext.connectionManager.connections.isEmpty() ? null : appContext.connectionManager.connections.get(0);
        if (connection != null && !connection.builder.commands.isEmpty()) {
            appContext.connectionManager.setActivePid(connection.builder.commands.get(0).info.id);
        }
        appContext.connectionManager.connect();
    }

    public void close() {
        appContext.connectionManager.disconnect();
        appContext.connectionManager.clearConnections();
        connection = null;
        channel = null;
    }

    /**
     * Closes the session once no screen holds it.
     */
    public void disconnect() {
        if (holders == 0) {
            close();
        }
    }
}
