package app.core;

/**
 * Framing of the messages exchanged with an action camera over Bluetooth LE. Each notification
 * or write is one packet; the first packet of a message starts with a header giving the message
 * length (5, 13 or 16 bits), every further packet with a continuation byte (high bit set, a 4-bit
 * counter in the low bits).
 */
public final class BleProtocol {

    private BleProtocol() {
    }

    public static final class LengthCodec {

        private LengthCodec() {
        }

        /**
         * The message with the header of a first packet in front.
         */
        public static byte[] encode(byte[] message) {
            int length = message.length;
            byte[] header;
            if (length < 0x20) {
                header = new byte[]{(byte) length};
            } else if (length < 0x2000) {
                header = new byte[]{(byte) (0x20 | (length >> 8)), (byte) length};
            } else {
                header = new byte[]{0x40, (byte) (length >> 8), (byte) length};
            }
            byte[] packet = new byte[header.length + length];
            System.arraycopy(header, 0, packet, 0, header.length);
            System.arraycopy(message, 0, packet, header.length, length);
            return packet;
        }

        /**
         * The bytes a packet carries after its header; first tells whether it starts a message.
         * Null when the packet is too short for its header.
         */
        public static byte[] decode(byte[] packet, boolean first) {
            int headerLength = first ? headerLength(packet) : 1;
            if (packet == null || headerLength <= 0 || packet.length < headerLength) {
                return null;
            }
            byte[] data = new byte[packet.length - headerLength];
            System.arraycopy(packet, headerLength, data, 0, data.length);
            return data;
        }

        /**
         * The length of the whole message that a first packet starts, or 0 when the header is not
         * readable.
         */
        public static int decodedLength(byte[] packet) {
            int headerLength = headerLength(packet);
            if (headerLength <= 0 || packet.length < headerLength) {
                return 0;
            }
            switch (headerLength) {
                case 1:
                    return packet[0] & 0x1F;
                case 2:
                    return (packet[0] & 0x1F) << 8 | (packet[1] & 0xFF);
                default:
                    return (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF);
            }
        }

        private static int headerLength(byte[] packet) {
            if (packet == null || packet.length == 0 || (packet[0] & 0x80) != 0) {
                return 0;
            }
            switch ((packet[0] >> 5) & 0x03) {
                case 0:
                    return 1;
                case 1:
                    return 2;
                case 2:
                    return 3;
                default:
                    return 0;
            }
        }
    }
}
