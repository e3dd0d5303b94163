package app.core;

import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.NoSuchElementException;

public final class DeviceConnection2 {

    // Identifiers of the service, read / write / data characteristics
    final Uuid owner, notifyCharacteristic, writeCharacteristic, readCharacteristic;

    // The connection currently bound to this service instance.
    private DeviceConnection connection;

    // Whether a write request is currently being communicated to the link.
    private boolean writePending;

    // Queue containing data to be written through the link.
    private LinkedList<GattRequest> writeQueue = new LinkedList<>();

    /* Internal state machine handling writes. */
    private final GattStateMachine writer;

    /**
     * Creates a new client session.
     */
    public DeviceConnection2(BluetoothFactory factory, Uuid service, ConnectionListener delegate) {

        // Set up the state machine responsible for writing data to the GATT charactersistics.
        this.writer = new GattStateMachine(this, delegate);

        // Load the characteristic ids.
        this.owner = service;
        // Characteristic ids are fixed here; the service argument only sets owner.
        this.notifyCharacteristic = factory.parseUuid("cacc07ff-ffff-4c48-8fae-a9ef71b75e26");
        this.writeCharacteristic = factory.parseUuid("1cce1ea8-bd34-4813-a00a-c76e028fadcb");
        this.readCharacteristic = factory.parseUuid("20b9794f-da1a-4d14-8014-a0fb9cefb2f7");
    }

    /**
     * Creates a new instance of this session using the specified device holder.
     * @param handle The new device to use for communications with the GATT socket.
     */
    public final synchronized boolean connect(BleConnection handle) {

        // Make sure the handle got passed in - required to form the channel.
        if (handle == null) return false;

        // If the connection was previously obtained, that connection needs to get closed.
        closeConnection();

        // Set up a new link using the BLE connection.
        this.connection = new DeviceConnection(handle);
        // The state is set before the CONNECT request is queued, so the writer sees Connecting
        // when it runs that request.
        this.connection.state = BleConnection.ConnectionState.Connecting;

        // Purge out all information from writes in previous states.
        this.writeQueue.clear();
        // Resetting the flag here matters because a pending flag left from the previous link would
        // make scheduleWrite return early and the CONNECT request would never start.
        this.writePending = false;

        // Clear any possible pending write operations to kick off the state machine cleanly.
        clearWritePending();

        // Queue the connect operation, initiating this request on the state machine.
        boolean operationQueued = enqueueCommand(GattRequest.Operation.CONNECT);

        // Kick off the state machine responsible for running the clients protocol interaction procedure.
        scheduleWrite();

        // Return the status of the connection before leaving the scope.
        return operationQueued;
    }

    /**
     * Triggers a disconnection to close the link. The actual result of the
     * operation will be communicated asynchronously by the associated listener.
     * @return True or false depending on whether or not the host has an active
     * connection.
     */
    public final synchronized boolean disconnect() {

        // There's not much to do if there's no connection to begin with.
        if (this.connection == null) {
            return false;
        }

        // Purge out all information from writes in previous states.
        this.writeQueue.clear();
        this.writePending = false;

        // Indicate that the link is in the 'disconnecting' state internally.
        this.connection.state = BleConnection.ConnectionState.Disconnecting;

        // Make sure the notifications do get disabled, then queue the disconnect operation.
        enqueueCommand(GattRequest.Operation.DISABLE_TX_NOTIFY);
        // The queue is first-in first-out, so notifications are disabled before the link is
        // disconnected.
        boolean operationQueued = enqueueCommand(GattRequest.Operation.DISCONNECT);

        // Kick off the state machine responsible for running the clients protocol interaction procedure.
        scheduleWrite();

        // Return the status of the connection before leaving the scope.
        return operationQueued;
    }

    /**
     * Releases a session and closes the current link, if any.
     */
    public final synchronized void closeSession() {
        this.closeConnection();
    }

    // region Public Functionality
    /**
     * Queues a payload to be written into the current data stream.
     * @param buffer The content to be written to the output stream.
     * @return True if the byte stream was queued into the output feed,
     * false if the buffer is null or there's no link to send with.
     */
    public final synchronized boolean writeData(ByteBuffer buffer) {

        // Only non-null payloads, linked up against a valid connection may get through.
        if (this.connection == null || buffer == null) {
            return false;
        }

        // Go ahead and encode the request, and trigger the write operation.
        GattRequest.Operation operation = GattRequest.Operation.WRITE_DATA;
        boolean operationQueued = this.writeQueue.add(new GattRequest(operation, buffer));

        // Tell the operation to start running operation steps, if it hasn't yet.
        this.scheduleWrite();

        return operationQueued;
    }

    /**
     * Queues a request that sets the write mode to 1.
     * @return {@code true} if the request was queued up, {@code false} if there's no connection.
     */
    public final synchronized boolean requestWriteMode() {

        // Make sure a connection is currently established before queuing up the request.
        if (this.connection == null) {
            return false;
        }

        // Trigger the writing operation with mode 1 and return it.
        GattRequest.Operation operation = GattRequest.Operation.WRITE_MODE;
        boolean operationQueued = this.writeQueue.add(new GattRequest(operation, 1));

        // Tell the operation to start running operation steps, if it hasn't yet.
        this.scheduleWrite();

        return operationQueued;
    }
    //endregion

    // region Private Implementation
    /**
     * Makes sure the monitor is currently writing out the maintained command
     * queue. May be invoked at any time after and prior to enqueuing the
     * outgoing frames
     */
    private synchronized void scheduleWrite() {

        // Check if a write is currently pending. This can be reset with
        // calls to ::clearWritePending.
        if (this.writePending) {return;}
        // The flag is set before the writer runs, so a reentrant call from the writer on the same
        // thread returns here; locks are reentrant. Until clearWritePending runs, later enqueues
        // do not restart the writer.
        this.writePending = true;

        // Kick off the state machine operations for writing out data packets.
        this.writer.processPendingOperation();
    }

    /**
     * Closes the current link, if any.
     */
    final synchronized void closeConnection () {
        // Close the link and null the connection out so new connections can be made.
        if (this.connection != null) {
            // Only the link is closed; queued requests and the pending flag are left for the
            // caller to reset.
            this.connection.bleConnection.close();
            this.connection = null;
        }
    }

    /**
     * Retrieves the next command to write into the link, or null if the queue is empty.
     */
    final synchronized GattRequest pollWrite() {
        GattRequest pending = null;

        try {
            // LinkedList.remove throws when the queue is empty; that case is caught so an empty
            // queue yields null.
            pending = this.writeQueue.remove();
        } catch (NoSuchElementException ignored) {}

        return pending;
    }

    /**
     * These add without calling scheduleWrite, so the caller must start the writer itself.
     */
    final synchronized boolean enqueue(GattRequest request) {
        return this.writeQueue.add(request);
    }
    final synchronized boolean enqueueCommand(GattRequest.Operation operation) {return this.writeQueue.add(new GattRequest(operation));}


    /**
     * Indicates that the current outbound channel is currently not writing out
     * any packets to its output stream.
     */
    public final synchronized void clearWritePending() {
        this.writePending = false;
    }
    //endregion

    public final synchronized DeviceConnection getConnection() {
        return connection;
    }
}
