/*
 * Runs one BLE session as a serial request queue. processPendingOperation takes the next
 * GattRequest from the session and starts it. Each connection callback (state change, service
 * discovery, characteristic write, read or notify) reports to the ConnectionListener and then
 * calls processPendingOperation again, so a request starts only after the previous one completes
 * or fails to start. A request that fails at once skips straight to the next one. WRITE_DATA
 * payloads are copied into a shared buffer and sent in chunks of up to 20 bytes, one per write
 * callback, with up to three resends of a failed chunk.
 */
package app.core;

import java.nio.ByteBuffer;

public final class GattStateMachine implements ActionCallbacks {
    private final DeviceConnection2 session;
    private final ConnectionListener listener;
    /**
     * Holds the outgoing WRITE_DATA payload. Position marks the next unsent byte and limit marks
     * the end, so limit 0 means nothing is pending. It is shared across callbacks and reset on
     * each new connection.
     */
    private ByteBuffer buffer;
    /**
     * The last chunk handed to writeCharacteristic, kept so a failed write can resend the same
     * bytes; it is set back to null on connect.
     */
    private byte[] chunk;
    /**
     * Counts resends of the current chunk, capped at 3 in onItemChanged. It is zeroed on each
     * successful chunk, each new WRITE_DATA and each connect.
     */
    private int retryCount;
    /**
     * The mode value from the last WRITE_MODE request, reported through onStateChanged when the
     * write to the read characteristic succeeds.
     */
    private int pendingWriteValue;

    public GattStateMachine(final DeviceConnection2 session, final ConnectionListener listener) {
        this.session = session;
        this.listener = listener;
        this.buffer = ByteBuffer.allocate(8192);
        // With position 0 and limit 0 the buffer is empty, so hasRemaining stays false until
        // fillBuffer loads a payload.
        this.buffer.limit(0);
        this.chunk = null;
        this.retryCount = 0;
    }

    /**
     * Handles the result of service discovery. On Ok it scans for a service whose config UUID
     * equals session.owner and which yields all three characteristics, then binds the first match
     * and reports onConnected. A non-Ok status, or no matching service, asks the listener to
     * retry. The queue is advanced at the end in every case, and that is what runs the
     * ENABLE_TX_NOTIFY queued here.
     */
    @Override
    public final void onSelectionChanged(final BleConnection.GattStatus gattStatus) {
        if (gattStatus != BleConnection.GattStatus.Ok) {
            final ConnectionListener.ConnectResult condition = ConnectionListener.ConnectResult.SERVICE_DISC_ERROR;
            this.listener.onRetryNeeded();
        }
        else {
            final DeviceConnection connection = this.session.getConnection();
            if (connection != null) {
                boolean b = false;
                for (final ConfigLoader configLoader : connection.bleConnection.getServices()) {
                    final Uuid config = configLoader.getConfig();
                    final Uuid owner = this.session.owner;
                    if (config == null | owner == null || !config.equals(owner)) {
                        continue;
                    }
                    final RawDataSource load = configLoader.load(this.session.notifyCharacteristic);
                    final RawDataSource load2 = configLoader.load(this.session.writeCharacteristic);
                    final RawDataSource load3 = configLoader.load(this.session.readCharacteristic);
                    // A service missing any one of the three characteristics is skipped, so a
                    // partial match is never bound.
                    if (load == null) {
                        continue;
                    }
                    if (load2 == null) {
                        continue;
                    }
                    if (load3 == null) {
                        continue;
                    }
                    // notify is set before the readiness check because ENABLE_TX_NOTIFY later
                    // reads connection.notify; the command is only queued here.
                    connection.notify = load;
                    if (connection.notify.isReady()) {
                        this.session.enqueueCommand(GattRequest.Operation.ENABLE_TX_NOTIFY);
                    }
                    connection.write = load2;
                    connection.read = load3;
                    b = true;
                    this.listener.onConnected();
                    break;
                }
                if (!b) {
                    final ConnectionListener.ConnectResult condition = ConnectionListener.ConnectResult.SERVICE_DISC_ERROR;
                    this.listener.onRetryNeeded();
                }
            }
            else {
                final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.NO_CONNECTION_FOUND;
            }
        }
        this.processPendingOperation();
    }

    /**
     * Handles connection state changes. On Connected it clears leftover write state so a chunk
     * from an earlier link is never resent; with an Ok status it also marks the connection and
     * queues service discovery. Disconnected while still Connecting counts as a failed connect and
     * asks for a retry; any other disconnect is reported as such. The queue advances only when the
     * session has a connection.
     */
    @Override
    public final void onSelectionDetailChanged(final BleConnection.GattStatus gattStatus, final BleConnection.ConnectionState state) {
        final DeviceConnection connection = this.session.getConnection();
        if (connection != null) {
            if (state == BleConnection.ConnectionState.Connected) {
                this.retryCount = 0;
                this.chunk = null;
                this.buffer.position(0);
                this.buffer.limit(0);
                if (gattStatus == BleConnection.GattStatus.Ok) {
                    connection.markConnected();
                    // If the request cannot be queued, discovery would never start, so the
                    // listener is asked to retry.
                    if (!this.session.enqueue(new GattRequest(GattRequest.Operation.SERVICE_DISCOVERY))) {
                        final ConnectionListener.ConnectResult condition = ConnectionListener.ConnectResult.SERVICE_DISC_ERROR;
                        this.listener.onRetryNeeded();
                    }
                }
            }
            else if (state == BleConnection.ConnectionState.Disconnected) {
                if (connection.state == BleConnection.ConnectionState.Connecting) {
                    final ConnectionListener.ConnectResult condition = ConnectionListener.ConnectResult.CONNECT_FAILURE;
                    this.listener.onRetryNeeded();
                }
                else {
                    this.listener.onDisconnect();
                }
            }
            this.processPendingOperation();
        }
    }

    /**
     * Handles completion of a characteristic write. A write to the read characteristic is a
     * WRITE_MODE result and, on Ok, reports pendingWriteValue. A write to the write characteristic
     * is one chunk of a WRITE_DATA payload. On Ok the next chunk is sent and the method returns
     * without advancing the queue; on failure the same chunk is resent up to three times.
     */
    @Override
    public final void onItemChanged(final RawDataSource rawDataSource, final BleConnection.GattStatus gattStatus) {
        boolean b = false;
        final Uuid uuid = rawDataSource.getUuid();
        final Uuid readCharacteristic = this.session.readCharacteristic;
        if (!(uuid == null | readCharacteristic == null) && uuid.equals(readCharacteristic)) {
            if (gattStatus == BleConnection.GattStatus.Ok) {
                this.listener.onStateChanged(this.pendingWriteValue);
            }
            else {
                final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.MODE_WRITE_FAILED;
            }
        }
        else {
            final Uuid uuid2 = rawDataSource.getUuid();
            final Uuid writeCharacteristic = this.session.writeCharacteristic;
            if (!(uuid2 == null | writeCharacteristic == null) && uuid2.equals(writeCharacteristic)) {
                final DeviceConnection connection = this.session.getConnection();
                if (gattStatus == BleConnection.GattStatus.Ok) {
                    this.retryCount = 0;
                    if (this.chunk == null) {
                        this.buffer.position(0);
                        this.buffer.limit(0);
                        final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.DATA_WRITE_FAILED;
                    }
                    else if (this.buffer.hasRemaining()) {
                        if (!this.writeNextChunk(connection)) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.DATA_WRITE_FAILED;
                        }
                        else {
                            // More of this payload is in flight, so the queue waits for its callback.
                            return;
                        }
                    }
                }
                else {
                    // After three failed resends b stays false, the rest of the payload is dropped
                    // and the queue moves on.
                    if (this.retryCount < 3) {
                        ++this.retryCount;
                        final byte[] chunk = this.chunk;
                        if (chunk != null) {
                            if (connection != null) {
                                final RawDataSource write = connection.write;
                                if (write != null) {
                                    b = connection.bleConnection.writeCharacteristic(write, chunk);
                                }
                            }
                        }
                    }
                    if (!b) {
                        final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.DATA_WRITE_FAILED;
                    }
                    else {
                        // A resend is in flight, and its callback re-enters this method.
                        return;
                    }
                }
            }
        }
        this.processPendingOperation();
    }

    /**
     * Handles characteristic reads and notifications. Data on the notify characteristic goes to
     * onDataReceived and returns without touching the queue. A read of the read characteristic
     * reports the mode and then advances the queue; anything else only advances the queue.
     */
    @Override
    public final void onItemAdded(final RawDataSource rawDataSource, final BleConnection.GattStatus gattStatus) {
        final Uuid uuid = rawDataSource.getUuid();
        final Uuid notifyCharacteristic = this.session.notifyCharacteristic;
        if (!(uuid == null | notifyCharacteristic == null) && uuid.equals(notifyCharacteristic)) {
            this.listener.onDataReceived(rawDataSource.getValue());
            return;
        }
        final Uuid uuid2 = rawDataSource.getUuid();
        final Uuid readCharacteristic = this.session.readCharacteristic;
        if (!(uuid2 == null | readCharacteristic == null) && uuid2.equals(readCharacteristic)) {
            if (gattStatus == BleConnection.GattStatus.Ok) {
                // The mode is the unsigned byte at offset 0, as WRITE_MODE writes it.
                this.listener.onStateChanged(rawDataSource.getValue()[0] & 0xFF);
            }
            else {
                final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.MODE_READ_FAILED;
            }
            this.processPendingOperation();
            return;
        }
        final Uuid uuid3 = rawDataSource.getUuid();
        final Uuid notifyCharacteristic2 = this.session.notifyCharacteristic;
        int n;
        if (uuid3 != null && notifyCharacteristic2 != null) {
            n = (uuid3.equals(notifyCharacteristic2) ? 1 : 0);
        }
        else {
            n = 0;
        }
        if (n != 0) {
            if (gattStatus == BleConnection.GattStatus.Ok) {
                this.listener.onDataReceived(rawDataSource.getValue());
            }
            else {
                final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.DATA_READ_FAILED;
            }
        }
        this.processPendingOperation();
    }

    /**
     * The queue moves on whatever the status; only InsufficientEncryption is told apart.
     */
    @Override
    public final void onItemRemoved(final BleConnection.GattStatus gattStatus) {
        if (gattStatus == BleConnection.GattStatus.InsufficientEncryption) {
            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.INSUFFICIENT_ENCRYPTION;
        }
        this.processPendingOperation();
    }

    /**
     * Replaces the buffer contents with the remaining bytes of byteBuffer. clear discards whatever
     * compact kept, put copies from the source's position to its limit, and flip makes those bytes
     * readable from 0. A source with more than 8192 remaining bytes makes put throw
     * BufferOverflowException.
     */
    private void fillBuffer(final ByteBuffer byteBuffer) {
        this.buffer.compact();
        this.buffer.clear();
        this.buffer.put(byteBuffer);
        this.buffer.flip();
    }

    // Writes the next chunk of at most 20 bytes from the buffer; true when nothing is left to send.
    private boolean writeNextChunk(final DeviceConnection connection) {
        // b ends true when the buffer was already empty or writeCharacteristic accepted the new
        // chunk. It is false when the connection or its write characteristic is null, or the write
        // could not start.
        boolean b = false;
        final int remaining = this.buffer.remaining();
        if (remaining <= 0) {
            b = true;
        }
        else {
            final int min = Math.min(remaining, 20);
            final byte[] chunk = new byte[min];
            this.buffer.get(chunk, 0, min);
            // The chunk is stored before the write so a failure callback can resend exactly these
            // bytes.
            this.chunk = chunk;
            if (connection != null) {
                final RawDataSource write = connection.write;
                if (write != null) {
                    b = connection.bleConnection.writeCharacteristic(write, chunk);
                }
            }
        }
        return b;
    }

    /**
     * Takes the next request from the session and starts it. A successful start returns and waits
     * for the matching callback to call back in. A failure to start recurses to the next request,
     * so one bad request does not stall the queue. A request polled while the session has no
     * connection is dropped without advancing.
     */
    public final void processPendingOperation() {
        final GattRequest gattRequest = this.session.pollWrite();
        if (gattRequest != null) {
            final DeviceConnection connection = this.session.getConnection();
            if (connection == null) {
                final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.NO_CONNECTION_FOUND;
            }
            else {
                switch (gattRequest.operation) {
                    case CONNECT: {
                        // A failed connect closes the connection and requests a retry instead of
                        // moving to the next request.
                        if (connection.bleConnection != null && !connection.bleConnection.connect(this)) {
                            this.session.closeConnection();
                            final ConnectionListener.ConnectResult condition = ConnectionListener.ConnectResult.CONNECT_FAILURE;
                            this.listener.onRetryNeeded();
                            break;
                        }
                        break;
                    }
                    case DISCONNECT: {
                        connection.bleConnection.disconnect();
                        break;
                    }
                    case SERVICE_DISCOVERY: {
                        if (!connection.bleConnection.discoverServices()) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.SERVICE_DISCOVERY_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    case ENABLE_TX_NOTIFY: {
                        if (!connection.bleConnection.setCharacteristicNotification(connection.notify, true)) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.SET_TX_NOTIFY_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    case DISABLE_TX_NOTIFY: {
                        if (!connection.bleConnection.setCharacteristicNotification(connection.notify, false)) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.SET_TX_NOTIFY_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    case WRITE_DATA: {
                        // Each payload starts with a fresh retry budget and a buffer holding only
                        // its bytes; onItemChanged sends the later chunks.
                        this.retryCount = 0;
                        this.fillBuffer(gattRequest.buffer);
                        if (!this.writeNextChunk(connection)) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.DATA_WRITE_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    case READ_DATA: {
                        if (!connection.readData()) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.DATA_READ_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    case WRITE_MODE: {
                        // The value is stored because the write callback reports this stored value
                        // rather than anything read back.
                        this.pendingWriteValue = gattRequest.intArg;
                        if (connection.read == null || !connection.bleConnection.writeCharacteristicValue(connection.read, this.pendingWriteValue)) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.MODE_WRITE_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    case READ_MODE: {
                        if (!connection.bleConnection.readCharacteristic(connection.read)) {
                            final ConnectionListener.ConnectionError error = ConnectionListener.ConnectionError.MODE_READ_FAILED;
                            this.processPendingOperation();
                            break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        else {
            this.session.clearWritePending();
        }
    }

    /**
     * Advances the queue; showProgress below does nothing.
     */
    @Override
    public final void hideProgress() {
        this.processPendingOperation();
    }

    @Override
    public final void showProgress() {
    }
}
