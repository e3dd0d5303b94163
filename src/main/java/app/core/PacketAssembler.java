/*
 * Assembles one exchange for a channel. The constructor encodes the channel id plus optional data
 * into payload, and processPacket takes response packets one at a time. A first packet carries the
 * channel id, a status byte and the total length; follow-up packets append bytes in sequence. When
 * nothing more is awaited, the callback held through callbackRef, if it is still alive, has its
 * target completed with success or failure. Both cancel and any nonzero status make later packets
 * be refused.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

class PacketAssembler {
    PacketState state;
    int status;
    int sequence;
    int expectedLength;
    ByteArrayOutputStream buffer;
    WeakReference<ListenerRegistrationTask> callbackRef;
    boolean aborted;
    final byte[] payload;
    private final int channelId;

    /**
     * Final state once all expected bytes are in; it is Done here, and subclasses may return
     * another state.
     */
    protected PacketState currentState() {
        return PacketState.Done;
    }

    PacketAssembler(int channelId, byte[] data) {
        this.channelId = channelId;
        status = 0;
        state = PacketState.WaitingSend;
        buffer = null;
        expectedLength = 0;
        sequence = 0;
        if (data != null) {
            // The channel id byte goes first; e.g. channel 3 with data {9, 8} is encoded as {3, 9,
            // 8}.
            byte[] prefixed = new byte[data.length + 1];
            prefixed[0] = (byte) channelId;
            System.arraycopy(data, 0, prefixed, 1, data.length);
            payload = BleProtocol.LengthCodec.encode(prefixed);
        } else {
            payload = BleProtocol.LengthCodec.encode(new byte[]{(byte) channelId});
        }
    }

    final boolean processPacket(byte[] packet) {
        int type;
        // After an error status or a cancel, packets are refused without touching state.
        if (status != 0) {
            return false;
        }
        // A set high bit marks a follow-up packet whose low bits carry the sequence number
        if (packet.length > 0) {
            int header = packet[0] & 0xFF;
            // E.g. header 0x83 gives type 3, a follow-up; header 0x05 gives -1, a first packet.
            type = header >> 7 == 1 ? header & 0x1F : -1;
        } else {
            type = -1;
        }
        if (type >= 0) {
            byte[] decoded = BleProtocol.LengthCodec.decode(packet, false);
            if (decoded != null && decoded.length > 0) {
                // Only the low four bits of the sequence are compared, so follow-ups must come in
                // order. A follow-up that arrives before any first packet, or out of order, sets
                // status to -1.
                if (buffer == null || (type & 0xF) != (sequence & 0xF)) {
                    status = -1;
                } else {
                    buffer.write(decoded, 0, decoded.length);
                    sequence++;
                    buffer.size();
                }
            }
        } else if (buffer == null) {
            byte[] decoded = BleProtocol.LengthCodec.decode(packet, true);
            if (decoded != null && decoded.length >= 2) {
                int totalLength = BleProtocol.LengthCodec.decodedLength(packet);
                // A first packet for another channel is ignored. expectedLength leaves out the id
                // and status bytes, so a total of 10 awaits 8 data bytes.
                if ((decoded[0] & 0xFF) == channelId) {
                    status = decoded[1];
                    expectedLength = totalLength - 2;
                    if (decoded.length >= 3) {
                        buffer = new ByteArrayOutputStream(totalLength);
                        buffer.write(decoded, 2, decoded.length - 2);
                        buffer.size();
                    }
                }
            }
        }
        if (expectedLength != 0 && (buffer == null || buffer.size() != expectedLength)) {
            state = PacketState.WaitingPackets;
        } else {
            state = currentState();
        }
        if (state == PacketState.Done && callbackRef != null) {
            ListenerRegistrationTask callback = callbackRef.get();
            if (callback != null) {
                // Status 0 completes with true. An aborted failure completes with false and no
                // error. Any other failure completes with false and an error, then calls onFailed.
                if (status == 0) {
                    Boolean result = Boolean.TRUE;
                    if (callback.target != null) {
                        callback.target.complete(result, null);
                        callback.target = null;
                    }
                } else if (aborted) {
                    Boolean result = Boolean.FALSE;
                    if (callback.target != null) {
                        callback.target.complete(result, null);
                        callback.target = null;
                    }
                } else {
                    Boolean result = Boolean.FALSE;
                    EmptyImplementation error = new EmptyImplementation();
                    if (callback.target != null) {
                        callback.target.complete(result, error);
                        callback.target = null;
                        callback.onFailed();
                    }
                }
            }
        }
        return state == PacketState.Done || state == PacketState.WaitingRetry;
    }

    final void cancel() {
        // Status -2 makes every later processPacket call return false at once.
        status = -2;
        state = currentState();
    }

    enum PacketState {
        WaitingSend,
        WaitingPackets,
        WaitingRetry,
        Done
    }
}
