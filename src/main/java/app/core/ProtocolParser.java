/*
 * Turns packets from a GattSession into camera setting and status values. Each packet goes first
 * to the RequestQueue. onReceive then stitches one message together from a start packet and
 * numbered continuation packets. parseFrames splits a complete message into id, length and value
 * fields, and dispatchField looks each id up in settingTypes or statusTypes to decide how to read
 * it and which listener method to call. Ids missing from those maps are ignored, so the maps must
 * be filled before the values are wanted.
 */
package app.core;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public final class ProtocolParser {
    /**
     * Type of each setting or status id; a field whose id has no entry here is skipped.
     */
    final HashMap<Integer, CameraControl.FieldType> settingTypes;
    final HashMap<Integer, CameraControl.FieldType> statusTypes;
    CameraControl.DeviceListener listener;
    final RequestQueue packetReader;
    /**
     * Message being assembled. Null means no start packet is pending, and in that case
     * continuation packets are dropped.
     */
    ByteArrayOutputStream frameBuffer;
    /**
     * Full message length taken from the start packet; the message is parsed once this many bytes
     * are buffered.
     */
    int bytesRead;
    /**
     * Counter that the next continuation packet must carry in its low four bits.
     */
    int frameCount;

    /**
     * Command with a one-byte argument that is retried up to five times while its status is
     * nonzero. Only the low 8 bits of the argument are sent, so 300 becomes 44.
     */
    static final class RetryingCommand extends PacketAssembler {
        private int retriesLeft = 5;

        public RetryingCommand(byte command, int argument) {
            super(command, new byte[]{(byte) argument});
        }

        /**
         * Each call with a nonzero status uses up one retry, so the sixth nonzero status returns
         * Done even though the command did not succeed. Calling this twice for one answer
         * therefore uses two retries.
         */
        @Override
        protected final PacketAssembler.PacketState currentState() {
            PacketAssembler.PacketState state;
            if (status == 0) {
                state = PacketAssembler.PacketState.Done;
            } else if (retriesLeft > 0) {
                --retriesLeft;
                state = PacketAssembler.PacketState.WaitingRetry;
            } else {
                state = PacketAssembler.PacketState.Done;
            }
            return state;
        }
    }

    ProtocolParser(GattSession opBLE) {
        packetReader = new RequestQueue(opBLE);
        statusTypes = new HashMap<Integer, CameraControl.FieldType>();
        settingTypes = new HashMap<Integer, CameraControl.FieldType>();
    }

    /**
     * One packet from the camera's third channel. The queue gets it as the answer to its pending
     * request; the packets of one message are also put together (bytesRead holds the message
     * length, frameCount the next continuation counter) and the whole message is parsed.
     */
    final void onReceive(byte[] packet) {
        packetReader.onReceive(packet);
        if (packet == null || packet.length == 0) {
            return;
        }
        // A clear top bit marks a start packet: any message in progress is dropped and a new one
        // begins.
        if ((packet[0] & 0x80) == 0) {
            byte[] data = BleProtocol.LengthCodec.decode(packet, true);
            frameBuffer = null;
            if (data == null) {
                return;
            }
            bytesRead = BleProtocol.LengthCodec.decodedLength(packet);
            frameCount = 0;
            frameBuffer = new ByteArrayOutputStream(bytesRead);
            frameBuffer.write(data, 0, data.length);
        } else if (frameBuffer != null && (packet[0] & 0x0F) == (frameCount & 0x0F)) {
            byte[] data = BleProtocol.LengthCodec.decode(packet, false);
            frameBuffer.write(data, 0, data.length);
            frameCount++;
        } else {
            frameBuffer = null;
            return;
        }
        // A message whose start packet already holds its whole length is parsed here without
        // waiting for continuations.
        if (frameBuffer.size() >= bytesRead) {
            byte[] frame = frameBuffer.toByteArray();
            frameBuffer = null;
            parseFrames(frame);
        }
    }

    final void parseFrames(byte[] frame) {
        // Bytes 0 and 1 form a header and fields start at offset 2. Fields are used only when byte
        // 1 is 0. Byte 0 of 82 (0x52) or -110 (0x92) routes the fields to settings, and 83 (0x53)
        // or -109 (0x93) routes them to status.
        int pos = 2;
        if (frame != null && frame.length >= 2) {
            byte b7 = frame[0];
            byte b6 = frame[1];
            int paramLen;
            int paramStart;
            // Each field is: id byte, length byte, payload
            for (; frame.length >= pos + 2; pos = paramStart + paramLen) {
                int cmd = frame[pos] & 255;
                paramLen = frame[pos + 1] & 255;
                paramStart = pos + 2;
                // A field that claims more bytes than remain ends parsing; the fields before it
                // have already been dispatched.
                if (paramLen > frame.length - paramStart) {
                    return;
                }
                if (b6 == 0 && paramLen > 0) {
                    switch (b7) {
                        case -110:
                        case 82:
                            dispatchField(frame, paramStart, paramLen, cmd, false);
                            break;
                        case -109:
                        case 83:
                            dispatchField(frame, paramStart, paramLen, cmd, true);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reads a big-endian 1-byte or 4-byte value; for example, 00 00 01 2C gives 300. Any other
     * length, or too few bytes, returns Integer.MAX_VALUE. dispatchField takes that as no value,
     * and it treats a real 0x7FFFFFFF the same way.
     */
    private static int readUnsigned(byte[] data, int offset, int length) {
        if (length == 1 && data.length >= offset + 1) {
            return data[offset] & 0xFF;
        } else if (length == 4 && data.length >= offset + 4) {
            return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Integer fields go to applyIntProperty for status and to updateTrackValue for settings.
     * String fields are passed on only for status, through applyTimestamp.
     */
    private void dispatchField(byte[] data, int offset, int length, int fieldType, boolean isStatus) {
        CameraControl.FieldType type;
        if (isStatus) type = statusTypes.get(fieldType);
        else type = settingTypes.get(fieldType);
        if (type == CameraControl.FieldType.Integer) {
            int value = readUnsigned(data, offset, length);
            if (value != Integer.MAX_VALUE) {
                Object[] os = { isStatus ? "status" : "setting", fieldType, value };
                if (listener != null) {
                    if (isStatus) listener.applyIntProperty(fieldType, value);
                    else listener.updateTrackValue(fieldType, value);
                }
            }
        } else if (type == CameraControl.FieldType.String) {
            // Decoded with the platform's default charset.
            String s = new String(data, offset, length);
            Object[] os = {isStatus ? "status" : "setting", fieldType, s};
            if (listener != null) {
                if (isStatus) listener.applyTimestamp(fieldType, s);
            }
        }
    }
}
