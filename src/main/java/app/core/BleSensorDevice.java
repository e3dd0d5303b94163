/*
 * Turns notifications from three characteristics of the command's profile service into records
 * handed to onResult. The constructor registers the characteristics as channels 0, 1 and 2 and
 * takes two record ids from the command list. Channel 1 only stores its packet in header. A later
 * channel 0 packet is decoded together with that stored packet into a type 1 record, while channel
 * 2 packets are decoded alone into a type 5 record. Reconnecting clears header, so position
 * records wait for a fresh channel 1 packet.
 */
package app.core;

import java.io.File;

public final class BleSensorDevice extends AutoConnector {
    private byte[] header;
    private int maxReading;
    private int minReading;

    public BleSensorDevice(final AppContext context, final ExpertCommandBuilder command, final File outputFolder, final boolean keepChecksums) {
        super(context, command, outputFolder, keepChecksums);
        final Uuid serviceUuid = command.profile;
        // The first argument is the channel number that onValueChanged later switches on.
        this.queueRequest(0, serviceUuid, "0000fff2-0000-1000-8000-00805f9b34fb", 3);
        this.queueRequest(1, serviceUuid, "0000fff3-0000-1000-8000-00805f9b34fb", 3);
        this.queueRequest(2, serviceUuid, "0000fff4-0000-1000-8000-00805f9b34fb", 3);
        // Integer.MAX_VALUE remains when no command has the matching type; if several match, the
        // last one wins.
        this.minReading = Integer.MAX_VALUE;
        this.maxReading = Integer.MAX_VALUE;
        for (final ExpertCommandBuilder.Command entry : command.commands) {
            switch (entry.info.type) {
                case 1: {
                    this.minReading = entry.info.id;
                    continue;
                }
                case 5: {
                    this.maxReading = entry.info.id;
                    continue;
                }
            }
        }
    }

    @Override
    public final synchronized void setTimeOffset(final long current, final long total) {
    }

    @Override
    protected final void onConnected2() {
        super.onConnected2();
        // Prevents a channel 0 packet after reconnecting from being paired with a header from the
        // earlier connection.
        this.header = null;
    }

    @Override
    public final void onValueChanged(final int channel, final byte[] array) {
        int flag = 0;
        switch (channel) {
            default: {
                break;
            }
            case 0: {
                // Position packet; combined with the last packet stored from channel 1
                final byte[] header = this.header;
                // If either packet is missing or shorter than 16 bytes, the packet is dropped with
                // no record.
                if (array != null && array.length >= 16 && header != null && header.length >= 16) {
                    // Bytes 0 to 3 and 4 to 7 hold millionths of a degree; for example a raw
                    // 37774929 becomes 37.774929.
                    final double rawLatitude = ByteReader.DialogParams.readLongBE(array, 0, 4, false) / 1.0E6;
                    final double rawLongitude = ByteReader.DialogParams.readLongBE(array, 4, 4, false) / 1.0E6;
                    double latitude;
                    // Byte 8 equal to 83 negates the latitude, and byte 9 equal to 87 negates the
                    // longitude; any other value keeps the sign.
                    if (ByteReader.DialogParams.readLongBE(array, 8, 1, true) == 83L) {
                        latitude = -rawLatitude;
                    }
                    else {
                        latitude = rawLatitude;
                    }
                    double longitude;
                    if (ByteReader.DialogParams.readLongBE(array, 9, 1, true) == 87L) {
                        longitude = -rawLongitude;
                    }
                    else {
                        longitude = rawLongitude;
                    }
                    final byte flagByte = header[0];
                    final double field4Value = ByteReader.DialogParams.readLongBE(header, 1, 2, false) / 100.0;
                    final byte field30002Value = header[3];
                    final double field5Value = ByteReader.DialogParams.readLongBE(header, 4, 2, false) / 10.0;
                    // Whole part from one byte plus hundredths from the next; bytes 12 and 34 give
                    // 12.34.
                    final double field30004Value = header[8] + header[9] * 0.01;
                    final double field30005Value = header[10] + header[11] * 0.01;
                    final double field6Value = ByteReader.DialogParams.readLongBE(header, 14, 2, false) / 10.0;
                    // Seconds from bytes 10 to 13 times 1000, plus bytes 14 and 15 capped at 999;
                    // 100 s with 1250 gives 100999 ms.
                    final long timestampMillis = 1000L * ByteReader.DialogParams.readLongBE(array, 10, 4, false) + Math.min(ByteReader.DialogParams.readLongBE(array, 14, 2, false), 999L);
                    // Any nonzero first header byte sets the flag, which is stored under key
                    // 30003.
                    if (flagByte != 0) {
                        flag = 1;
                    }
                    final RecordBuffer recordBuffer = new RecordBuffer();
                    recordBuffer.putInt(12, 1);
                    recordBuffer.putInt(0, this.minReading);
                    recordBuffer.appendLong(1, timestampMillis);
                    int latitudeUnits;
                    // Degrees are scaled to units of 1/6000000 degree, so 37.5 becomes 225000000,
                    // which still fits in an int even at 180 degrees; NaN maps to
                    // Integer.MAX_VALUE.
                    if (Double.isNaN(latitude * 6000000.0)) {
                        latitudeUnits = Integer.MAX_VALUE;
                    }
                    else {
                        latitudeUnits = (int) Math.round(latitude * 6000000.0);
                    }
                    int longitudeUnits;
                    if (Double.isNaN(longitude * 6000000.0)) {
                        longitudeUnits = Integer.MAX_VALUE;
                    }
                    else {
                        longitudeUnits = (int) Math.round(longitude * 6000000.0);
                    }
                    recordBuffer.appendIntRange(3, latitudeUnits, longitudeUnits);
                    recordBuffer.appendScaledDouble(4, field4Value);
                    recordBuffer.appendScaledDouble(5, field5Value);
                    recordBuffer.appendScaledDouble(6, field6Value);
                    recordBuffer.appendInt(30003, flag);
                    recordBuffer.appendInt(30002, field30002Value);
                    recordBuffer.appendScaledDouble(30005, field30005Value);
                    recordBuffer.appendScaledDouble(30004, field30004Value);
                    this.onResult(recordBuffer);
                }
                break;
            }
            case 1: {
                // The array itself is kept and used by the next channel 0 packet; each new channel
                // 1 packet replaces it.
                this.header = array;
                break;
            }
            case 2: {
                // Packets shorter than 16 bytes produce no record.
                if (array == null || array.length < 16) {
                    break;
                }
                final double field4Value = ByteReader.DialogParams.readLongBE(array, 0, 1, false);
                final double field10026Value = ByteReader.DialogParams.readLongBE(array, 1, 1, true);
                final double field10032Value = ByteReader.DialogParams.readLongBE(array, 2, 1, false);
                final double field10024Value = ByteReader.DialogParams.readLongBE(array, 3, 2, false);
                final double field10025Value = ByteReader.DialogParams.readLongBE(array, 5, 1, false);
                // Same time layout as channel 0, taken from bytes 6 to 9 and the capped bytes 10
                // and 11.
                final long timestampMillis = 1000L * ByteReader.DialogParams.readLongBE(array, 6, 4, false) + Math.min(ByteReader.DialogParams.readLongBE(array, 10, 2, false), 999L);
                final RecordBuffer recordBuffer2 = new RecordBuffer();
                // The record is tagged with type 5 and carries the id taken from a type 5 command.
                recordBuffer2.putInt(0, this.maxReading);
                recordBuffer2.putInt(12, 5);
                recordBuffer2.putInt(0, this.maxReading);
                recordBuffer2.appendLong(1, timestampMillis);
                recordBuffer2.appendScaledDouble(4, field4Value);
                recordBuffer2.appendScaledDouble(10024, field10024Value);
                recordBuffer2.appendScaledDouble(10032, field10032Value);
                recordBuffer2.appendScaledDouble(10025, field10025Value);
                recordBuffer2.appendScaledDouble(10026, field10026Value);
                this.onResult(recordBuffer2);
            }
        }
    }
}
