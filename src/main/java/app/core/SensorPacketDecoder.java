/*
 * Handles notifications of the characteristic named in the constructor and turns them into
 * RecordBuffer results. The constructor queues that request, takes the ids of the type 1 and type
 * 4 commands as primaryValue and secondaryValue, and sets an MTU hint of 83. onValueChanged walks
 * one notification buffer of back-to-back packets, each led by a type byte, and emits one record
 * per position packet and one per sample. Position fixes with a time and a nonzero position also
 * resynchronise the clock. The handler and setTimeOffset share the instance lock.
 */
package app.core;

import java.io.File;
import java.util.Iterator;

/**
 * Parses the notification packets of the device's BLE characteristic into
 * position records (packet type 17) and sample records (packet type 33).
 */
public final class SensorPacketDecoder extends AutoConnector {
    private int primaryValue;
    private int secondaryValue;

    public SensorPacketDecoder(AppContext argGps2, ExpertCommandBuilder argCommands, File configurationFile, boolean toSync) {
        super(argGps2, argCommands, configurationFile, toSync);
        this.queueRequest(0, argCommands.profile, "0000abf1-0000-1000-8000-00805f9b34fb", 2);
        // Integer.MAX_VALUE stays as the record id when no command of that type is present.
        this.primaryValue = Integer.MAX_VALUE;
        this.secondaryValue = Integer.MAX_VALUE;
        Iterator it = argCommands.commands.iterator();

        while (it.hasNext()) {
            ExpertCommandBuilder.Command cmd = (ExpertCommandBuilder.Command)it.next();
            // A later command of the same type overwrites an earlier one's id.
            switch (cmd.info.type) {
                case 1:
                    this.primaryValue = cmd.info.id;
                    break;
                case 4:
                    this.secondaryValue = cmd.info.id;
            }
        }
        this.connection.mtuHint = 83;
    }

    @Override
    public final void onValueChanged(int channel, byte[] data) {
        synchronized(this) {
            // Notifications on any channel but 0, and empty arrays, are ignored.
            if (channel != 0 || data.length <= 0) {
                return;
            }
            int index = 0;
            // The do-while reads at least one type byte, which the length check above guarantees
            // exists.
            do {
                int packetType = data[index] & 0xff;
                ++index;
                switch (packetType) {
                    case 17:
                        // 38 is the body size after the type byte: 4 + 2 + 8 + 8 + 4 + 4 + 4 + 2 +
                        // 2 bytes.
                        if (data.length - index >= 38) {
                            int timeOfFix = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int millis = (int)ByteReader.DialogParams.readLongLE(data, index, 2, true);
                            index += 2;
                            long latitudeBits = ByteReader.DialogParams.readLongLE(data, index, 8, false);
                            index += 8;
                            long longitudeBits = ByteReader.DialogParams.readLongLE(data, index, 8, false);
                            index += 8;
                            int speedBits = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int angleBits = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int altitudeBits = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int numSatellites = (int)ByteReader.DialogParams.readLongLE(data, index, 2, true);
                            index += 2;
                            // Only the second byte of the final two-byte field is used as the fix
                            // status.
                            byte fixStatus = data[index + 1];
                            index += 2;
                            long timestamp = Long.MAX_VALUE;
                            if (timeOfFix != 0) {
                                // Milliseconds from a seconds count plus a millisecond part
                                // clamped to 0..1000: seconds 1000 with millis 250 give 1,000,250.
                                // A zero seconds count leaves Long.MAX_VALUE as "no time".
                                timestamp = 1000L * (long)timeOfFix + (long)Math.max(Math.min(millis, 1000), 0);
                            }

                            // Latitude and longitude are raw 64-bit IEEE doubles, while speed,
                            // angle and altitude are 32-bit floats.
                            double valLongitude = Double.longBitsToDouble(longitudeBits);
                            double valLatitude = Double.longBitsToDouble(latitudeBits);
                            double speed = (double)Float.intBitsToFloat(speedBits);
                            double valAngle = (double)Float.intBitsToFloat(angleBits);
                            double valAltitude = (double)Float.intBitsToFloat(altitudeBits);
                            boolean hasLatLon;
                            // A NaN or exactly zero latitude or longitude counts as no position.
                            if (Double.isNaN(valLatitude)) hasLatLon = false;
                            else if (valLatitude == (double)0.0F) hasLatLon = false;
                            else if (Double.isNaN(valLongitude)) hasLatLon = false;
                            else hasLatLon = valLongitude != (double)0.0F;
                            boolean validFix = hasLatLon && timestamp != Long.MAX_VALUE;
                            if (validFix) {
                                long schedule = Long.MAX_VALUE;
                                if (timestamp != Long.MAX_VALUE) {
                                    // The offset between the fix time and the monotonic clock in
                                    // milliseconds; inside validFix the timestamp is always set,
                                    // so the Long.MAX_VALUE default is never passed on.
                                    schedule = timestamp - System.nanoTime() / 1000000L;
                                }

                                this.syncClock(schedule, timestamp);
                            }

                            RecordBuffer record = new RecordBuffer();
                            record.putInt(12, 1);
                            record.putInt(0, this.primaryValue);
                            if (!validFix) {
                                // Flag 16 marks records whose fix lacks a time or a position; such
                                // records are still emitted.
                                record.putByte(16, (byte)1);
                            }

                            record.appendLong(1, timestamp);
                            // Degrees times 6,000,000, rounded, longitude first: 60.5 becomes
                            // 363,000,000, and NaN becomes Integer.MAX_VALUE.
                            record.appendIntRange(3, !Double.isNaN(valLongitude * 6000000.0D) ? (int)Math.round(valLongitude * 6000000.0D) : Integer.MAX_VALUE, !Double.isNaN(valLatitude * 6000000.0D) ? (int)Math.round(valLatitude * 6000000.0D) : Integer.MAX_VALUE);
                            // Speed is divided by 3.6 before storing, so 36 is stored as 10.
                            record.appendScaledDouble(4, 0.2777777777777778 * speed);
                            record.appendInt(5, numSatellites);
                            record.appendScaledDouble(6, valAngle);
                            record.appendInt(30002, fixStatus);
                            record.appendInt(30003, validFix ? 1 : 0);
                            record.appendScaledDouble(30004, valAltitude);
                            this.onResult(record);
                        }
                        break;
                    case 33:
                        // 22 is the header size: 4 + 2 + 4 + 4 + 4 + 2 + 2 bytes, before the
                        // samples.
                        if (data.length - index >= 22) {
                            int timeOfFix = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int millis = (int)ByteReader.DialogParams.readLongLE(data, index, 2, true);
                            index += 2;
                            int firstBits = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int secondBits = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int thirdBits = (int)ByteReader.DialogParams.readLongLE(data, index, 4, false);
                            index += 4;
                            int interval = (int)ByteReader.DialogParams.readLongLE(data, index, 2, true);
                            index += 2;
                            int sampleCount = (int)ByteReader.DialogParams.readLongLE(data, index, 2, true);
                            index += 2;
                            // The whole sample block must fit at two bytes per sample; otherwise
                            // no sample of this packet is emitted.
                            if (data.length - index >= sampleCount << 1) {
                                int sampleIndex = 0;

                                while(sampleIndex < sampleCount) {
                                    int sample = (int)ByteReader.DialogParams.readLongLE(data, index, 2, true);
                                    index += 2;
                                    // Earlier samples in the packet lie further back in time.
                                    int sampleOffset = (sampleCount - sampleIndex - 1) * interval;
                                    long sampleTime = Long.MAX_VALUE;
                                    if (timeOfFix != 0) {
                                        sampleTime = 1000L * (long)timeOfFix + (long)Math.max(Math.min(millis, 1000), 0);
                                        // With 3 samples at interval 20, the offsets are 40, 20
                                        // and 0 ms, so only the last sample carries the packet
                                        // time itself.
                                        sampleTime -= (long)sampleOffset;
                                    }

                                    // The three float values come from the packet header, so every
                                    // sample record of one packet carries the same values.
                                    double firstValue = (double)Float.intBitsToFloat(firstBits);
                                    double secondValue = (double)Float.intBitsToFloat(secondBits);
                                    double thirdValue = (double)Float.intBitsToFloat(thirdBits);
                                    boolean hasTime = sampleTime != Long.MAX_VALUE;
                                    RecordBuffer record = new RecordBuffer();
                                    record.putInt(12, 4);
                                    record.putInt(0, this.secondaryValue);
                                    if (!hasTime) {
                                        record.putByte(16, (byte)1);
                                    }

                                    record.appendLong(1, sampleTime);
                                    record.appendDouble(10026, firstValue);
                                    record.appendDouble(1053579, secondValue);
                                    record.appendDouble(2102155, thirdValue);
                                    record.appendDouble(10024, (double)sample);
                                    this.onResult(record);
                                    ++sampleIndex;
                                }
                            }
                        }
                        break;
                    default:
                        // An unknown type byte ends the loop and discards the rest of the buffer,
                        // since no packet length is known to skip by.
                        index = Integer.MAX_VALUE;
                }
            } while(index < data.length);

        }
    }

    /**
     * Does nothing; being synchronized, a call still waits while a notification is being decoded.
     */
    @Override
    public final synchronized void setTimeOffset(long start, long end) {
    }
}
