/*
 * Decodes a byte stream of checksummed records into numeric values on the two RecordLogger
 * channels, and hands the collected RecordBuffers to the listener once parsing is in step. Input
 * builds up in a ChunkBuffer. decode walks it record by record, taking each opcode's length from
 * state.pidLengths and using state.sequence as the step width. Bytes that do not yet form a whole
 * record are kept for the next call. The mode given to the constructor selects alternate ids and
 * scales, and reset returns the buffer and state to their starting values.
 */
package app.core;

import java.util.TimeZone;

public final class TelemetryDecoder2 extends BaseDecoder {

    // Overrides

    @Override
    public final int decode(ChunkBuffer input, ChunkBuffer output) {
        // Appends the new input to the internal buffer, then walks it from index 0. state.sequence
        // is the number of bytes the current step consumed, and index advances by it. A step of 0
        // means the bytes left do not hold a whole record, which ends the loop. The output
        // argument is not written, and every path returns 0.
        buffer.append(input.data, input.offset, input.mLength);
        int index;
        // Each pass reloads the shared Counters cursor with the buffer array, the current index
        // and the buffer length. The record readers below advance counters.offset, while index
        // moves only by state.sequence at the end of the pass.
        for (index = 0; buffer.mLength - index > 0; index = state.sequence + index) {
            buffer.prepare();
            Counters counters = state.counters;
            counters.data = buffer.data;
            counters.offset = index;
            counters.limit = buffer.mLength;
            parse: {
                if (counters.limit - counters.offset <= 0) {
                    state.sequence = 0;
                } else {
                    byte opcode = counters.data[counters.offset];
                    // pidLengths maps each known opcode to its full record length in bytes,
                    // checksum included. A missing opcode is turned into -1, and a stored 0 marks
                    // a record whose length is carried in its second byte.
                    Integer knownLength = state.pidLengths.get(opcode);
                    int recordLength;
                    if (knownLength == null) {
                        recordLength = -1;
                    } else {
                        recordLength = knownLength;
                    }
                    if (recordLength == -1) {
                        // Unknown opcode: skip one byte and resynchronize
                        state.elapsed = 0;
                        // Clearing elapsed and calling state.reset() means five more consecutive
                        // good records are needed before collected records are handed out again.
                        state.sequence = 1;
                        state.reset();
                    } else {
                        if (recordLength == 0) {
                            // Variable length record: the length byte follows the opcode
                            if (counters.limit - counters.offset < 2) {
                                // Only the opcode is buffered so far and the length byte is still
                                // to come, so the loop waits for more input.
                                state.sequence = 0;
                                break parse;
                            }
                            // The total adds the opcode and length bytes to the stated payload
                            // size. For example, a length byte of 5 gives a 7-byte record whose
                            // last byte is the checksum.
                            recordLength = (counters.data[counters.offset + 1] & 0xff) + 2;
                        }
                        // A record that runs past the buffered data stays in place with a step of
                        // 0. It is parsed again from its first byte after the next append.
                        if (counters.limit - counters.offset < recordLength) {
                            state.sequence = 0;
                        } else {
                            // The last byte of a record is the byte sum of all preceding bytes
                            byte checksum = 0;
                            // The sum wraps within a byte, so a record 0x05 0x10 0xF0 must end
                            // with 0x05 (0x105 truncated) to pass.
                            for (int i = 0; i < recordLength - 1; i++) {
                                checksum += counters.data[counters.offset + i];
                            }
                            if (checksum != counters.data[counters.offset + (recordLength - 1)]) {
                                // A bad checksum is handled like an unknown opcode: one byte is
                                // skipped, and the search for the next record starts at the
                                // following byte.
                                state.elapsed = 0;
                                state.sequence = 1;
                                state.reset();
                            } else {
                                // Each reader first steps counters.offset past the opcode byte and
                                // then reads the payload. Fields are consumed in the order the
                                // record lays them out, so the read calls must stay in this order.
                                if (opcode >= 14 && opcode <= 17) {
                                    int i3 = opcode - 14 + 1;
                                    counters.offset++;
                                    int rawPeriodUs = counters.readUInt24();
                                    double val;
                                    if (rawPeriodUs != 0) {
                                        // The value is 6,000,000 divided by the raw 24-bit
                                        // reading, and a raw 0 gives 0.0 instead of a division by
                                        // zero. For example, raw 500000 gives 12.0, which mode 1
                                        // divides further by 60 to get 0.2.
                                        val = 6E06 / rawPeriodUs;
                                    } else {
                                        val = 0.0;
                                    }
                                    // Opcodes 14 to 17 become indexes 1 to 4. The default id
                                    // places the index in bits 20 and up over the constant 0x138a,
                                    // so index 1 gives 1053578 and index 4 gives 4199306.
                                    int channelId = (i3 & 0x3f) << 20 | 0x138a;
                                    // Mode 1 replaces the placed ids of indexes 1 to 4 with fixed
                                    // ids. The default branch is never taken, because the index
                                    // here is always 1 to 4.
                                    if (state.mode == 1) {
                                        val /= 60.0;
                                        switch (i3) {
                                            case 1:
                                                channelId = 99320;
                                                break;
                                            case 2:
                                                channelId = 132088;
                                                break;
                                            case 3:
                                                channelId = 164856;
                                                break;
                                            case 4:
                                                channelId = 197624;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    state.secondaryChannel.putValue(channelId, val);
                                } else if (opcode >= 20 && opcode <= 51) {
                                    int i4 = opcode - 20 + 1;
                                    counters.offset++;
                                    // Opcodes 20 to 51 become indexes 1 to 32, each holding a
                                    // 16-bit reading divided by 1000; raw 1500 gives 1.5. In mode
                                    // 1, index 4 or 7 scales that to 150.0, and index 8 scales it
                                    // to 1500.0 under the fixed id 1004.
                                    double val = counters.readUInt16() / 1000.0;
                                    // Placed like the ids for opcodes 14 to 17 but over 0x1388, so
                                    // index 1 gives 1053576 and index 32 gives 33559432.
                                    int channelId = (i4 & 0x3f) << 20 | 0x1388;
                                    if (state.mode == 1) {
                                        switch (i4) {
                                            case 4:
                                                val *= 100.0;
                                                break;
                                            case 7:
                                                val *= 100.0;
                                                break;
                                            case 8:
                                                val *= 1000.0;
                                                channelId = 1004;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    state.secondaryChannel.putValue(channelId, val);
                                } else {
                                    switch (opcode) {
                                        case 8: {
                                            counters.offset++;
                                            // Two 16-bit readings are each divided by -256, which
                                            // flips their sign, and then multiplied by 9.80665. A
                                            // raw 256 stores -9.80665.
                                            double ax = counters.readSignMagnitude16() / -256.0;
                                            double ay = counters.readSignMagnitude16() / -256.0;
                                            state.secondaryChannel.putValue(7, ax * 9.80665);
                                            state.secondaryChannel.putValue(8, ay * 9.80665);
                                            break;
                                        }
                                        case 9:
                                            counters.offset++;
                                            // The 24-bit reading times 10 becomes timeOffset,
                                            // which case 55 subtracts when it first sets
                                            // secondaryTime. For example, raw 150 gives 1500.
                                            state.timeOffset = counters.readUInt24() * 10;
                                            state.primaryChannel.flush(50L);
                                            state.secondaryChannel.flush(0L);
                                            break;
                                        case 10: {
                                            // The primary channel is flushed before this record's
                                            // three putValue calls, not after them.
                                            state.primaryChannel.flush(0L);
                                            counters.offset++;
                                            // Latitude is read before longitude, but longitude is
                                            // stored under 44 and latitude under 45. A raw
                                            // 515000000 gives 51.5. The third value is unsigned
                                            // and scaled by 0.001, so raw 2500 gives 2.5.
                                            double latitude = counters.readInt32() * 1e-07;
                                            double longitude = counters.readInt32() * 1e-07;
                                            double horizontalAccuracy = counters.readUInt32() * 0.001;
                                            state.primaryChannel.putValue(44, longitude);
                                            state.primaryChannel.putValue(45, latitude);
                                            state.primaryChannel.putValue(30007, horizontalAccuracy);
                                            break;
                                        }
                                        case 11: {
                                            counters.offset++;
                                            // An unsigned 32-bit reading scaled by 0.01; raw 12345
                                            // stores 123.45 under id 4 of the primary channel.
                                            double altitude = counters.readUInt32() * 0.01;
                                            state.primaryChannel.putValue(4, altitude);
                                            break;
                                        }
                                        case 18: {
                                            counters.offset++;
                                            int rawPeriodUs = counters.readUInt24();
                                            // Uses the same 6,000,000-over-raw conversion as
                                            // opcodes 14 to 17, with no mode 1 change, and stores
                                            // the result under one fixed id.
                                            double val = rawPeriodUs != 0 ? 6E06 / rawPeriodUs : 0.0;
                                            state.secondaryChannel.putValue(10024, val);
                                            break;
                                        }
                                        case 55: {
                                            counters.offset++;
                                            // Second, minute, hour, day and month are single
                                            // unsigned bytes read one at a time, the year is a
                                            // 16-bit reading, and the last byte is a signed zone
                                            // value. The offset is advanced past each byte once it
                                            // has been read.
                                            int second = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int minute = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int hour = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int day = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int month = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int year = counters.readUInt16();
                                            byte tz = counters.data[counters.offset];
                                            counters.offset++;
                                            // clear() first drops any fields left from the
                                            // previous record. Calendar fields 1, 2, 5, 11, 12 and
                                            // 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY,
                                            // MINUTE and SECOND. MONTH is zero-based in
                                            // java.util.Calendar, which is why month - 1 is set.
                                            state.calendar.clear();
                                            state.calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                                            state.calendar.set(1, year);
                                            state.calendar.set(2, month - 1);
                                            state.calendar.set(5, day);
                                            state.calendar.set(11, hour);
                                            state.calendar.set(12, minute);
                                            state.calendar.set(13, second);
                                            // The ZONE_OFFSET set here is used instead of the UTC
                                            // zone's own offset. It applies only when |tz| is a
                                            // multiple of 4. For example, tz = 8 gives 7200000 ms,
                                            // while tz = 2 gives 0.
                                            state.calendar.set(15, Math.abs(tz) % 4 == 0 ? tz * 900000 : 0);
                                            long t = state.calendar.getTimeInMillis();
                                            // secondaryTime is set only once between resets. When
                                            // a timestamp later than the previous one arrives and
                                            // secondaryTime still holds Long.MAX_VALUE, it becomes
                                            // that time minus timeOffset. For example, a previous
                                            // time of 1000 ms, a new time of 2000 ms and a
                                            // timeOffset of 1500 give 500.
                                            if (state.secondaryTime == Long.MAX_VALUE && state.primaryTime != Long.MAX_VALUE
                                                    && state.primaryTime < t) {
                                                state.secondaryTime = t - state.timeOffset;
                                            }
                                            // primaryTime always takes the latest timestamp, even
                                            // one earlier than the last, so the comparison above
                                            // is made only against the previous record.
                                            state.primaryTime = t;
                                            break;
                                        }
                                        case 56: {
                                            counters.offset++;
                                            // A signed 32-bit reading in units of 1e-5. Negative
                                            // results are moved into the 0 to 360 range by adding
                                            // 360, so raw -9000000 gives -90.0 and stores 270.0.
                                            double heading = counters.readInt32() * 1e-05;
                                            if (heading < 0.0) {
                                                heading = heading + 360.0;
                                            }
                                            state.primaryChannel.putValue(6, heading);
                                            break;
                                        }
                                        case 64: {
                                            counters.offset++;
                                            // 24-bit signed value
                                            int rawSpeed = (counters.data[counters.offset] & 0x7f) << 16
                                                    | (counters.data[counters.offset + 1] & 0xff) << 8
                                                    | counters.data[counters.offset + 2] & 0xff;
                                            // Taking the top byte's low seven bits and subtracting
                                            // 2^23 when its high bit is set gives the
                                            // two's-complement value. For example, bytes FF FF FF
                                            // give 8388607 - 8388608 = -1.
                                            if ((counters.data[counters.offset] & 0x80) != 0) {
                                                rawSpeed -= 8388608;
                                            }
                                            counters.offset += 3;
                                            // Raw 10000 gives about 3.83.
                                            double speed = rawSpeed * 0.000383072266389;
                                            state.secondaryChannel.putValue(4, speed);
                                            RecordLogger.Channel primaryChannel = state.primaryChannel;
                                            // While hasPending is already true, later speeds go
                                            // only to the secondary channel; the primary channel
                                            // keeps the first speed it received.
                                            if (!primaryChannel.hasPending) {
                                                primaryChannel.lastSpeed = speed;
                                                primaryChannel.hasPending = true;
                                            }
                                            break;
                                        }
                                        case 72: {
                                            counters.offset++;
                                            int component = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int rawComponent = counters.readInt16();
                                            double componentValue;
                                            // Short.MIN_VALUE marks a missing reading and becomes
                                            // NaN, which the check after the switch uses to skip
                                            // the store. Any other reading is scaled by 0.1, so
                                            // 253 gives 25.3.
                                            if (rawComponent == Short.MIN_VALUE) {
                                                componentValue = Double.NaN;
                                            } else {
                                                componentValue = rawComponent * 0.1;
                                            }
                                            int sensorId;
                                            // The component byte selects the id. Components 6 and
                                            // 25 change id in mode 1, and any component outside 1
                                            // to 25 gives 0, which is not stored.
                                            switch (component) {
                                                case 1:
                                                    sensorId = 10031;
                                                    break;
                                                case 2:
                                                    sensorId = 10029;
                                                    break;
                                                case 3:
                                                    sensorId = 3150731;
                                                    break;
                                                case 4:
                                                    sensorId = 4199307;
                                                    break;
                                                case 5:
                                                    sensorId = 5247883;
                                                    break;
                                                case 6:
                                                    if (state.mode == 1) {
                                                        sensorId = 10029;
                                                        break;
                                                    }
                                                    sensorId = 6296459;
                                                    break;
                                                case 7:
                                                    sensorId = 7345035;
                                                    break;
                                                case 8:
                                                    sensorId = 10026;
                                                    break;
                                                case 9:
                                                    sensorId = 10066;
                                                    break;
                                                case 10:
                                                    sensorId = 1005;
                                                    break;
                                                case 11:
                                                    sensorId = 11539339;
                                                    break;
                                                case 12:
                                                    sensorId = 99317;
                                                    break;
                                                case 13:
                                                    sensorId = 132085;
                                                    break;
                                                case 14:
                                                    sensorId = 164853;
                                                    break;
                                                case 15:
                                                    sensorId = 197621;
                                                    break;
                                                case 16:
                                                    sensorId = 16782219;
                                                    break;
                                                case 17:
                                                    sensorId = 17830795;
                                                    break;
                                                case 18:
                                                    sensorId = 18879371;
                                                    break;
                                                case 19:
                                                    sensorId = 19927947;
                                                    break;
                                                case 20:
                                                    sensorId = 20976523;
                                                    break;
                                                case 21:
                                                    sensorId = 22025099;
                                                    break;
                                                case 22:
                                                    sensorId = 23073675;
                                                    break;
                                                case 23:
                                                    sensorId = 24122251;
                                                    break;
                                                case 24:
                                                    sensorId = 25170827;
                                                    break;
                                                case 25:
                                                    if (state.mode == 1) {
                                                        sensorId = 1006;
                                                        break;
                                                    }
                                                    sensorId = 26219403;
                                                    break;
                                                default:
                                                    sensorId = 0;
                                                    break;
                                            }
                                            if (!Double.isNaN(componentValue) && sensorId != 0) {
                                                state.secondaryChannel.putValue(sensorId, componentValue);
                                            }
                                            break;
                                        }
                                        case 73: {
                                            counters.offset++;
                                            int orientation = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int rawOrientation = counters.readInt16();
                                            double orientationValue;
                                            // Same layout as opcode 72: a selector byte followed
                                            // by a 16-bit reading at 0.1 per unit. Only selectors
                                            // 1 to 3 are stored.
                                            if (rawOrientation == Short.MIN_VALUE) {
                                                orientationValue = Double.NaN;
                                            } else {
                                                orientationValue = rawOrientation * 0.1;
                                            }
                                            int sensorId;
                                            switch (orientation) {
                                                case 1:
                                                    sensorId = 5247882;
                                                    break;
                                                case 2:
                                                    sensorId = 6296458;
                                                    break;
                                                case 3:
                                                    sensorId = 7345034;
                                                    break;
                                                default:
                                                    sensorId = 0;
                                                    break;
                                            }
                                            if (!Double.isNaN(orientationValue) && sensorId != 0) {
                                                state.secondaryChannel.putValue(sensorId, orientationValue);
                                            }
                                            break;
                                        }
                                        case 74: {
                                            counters.offset++;
                                            int component = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int rawComponent = counters.readInt16();
                                            double componentValue;
                                            if (rawComponent == Short.MIN_VALUE) {
                                                componentValue = Double.NaN;
                                            } else {
                                                componentValue = rawComponent * 0.1;
                                            }
                                            int sensorId;
                                            // The store below writes 10025 directly, which is also
                                            // the only id this switch gives, so the switch only
                                            // decides whether to store.
                                            switch (component) {
                                                case 1:
                                                    sensorId = 10025;
                                                    break;
                                                default:
                                                    sensorId = 0;
                                                    break;
                                            }
                                            if (!Double.isNaN(componentValue) && sensorId != 0) {
                                                state.secondaryChannel.putValue(10025, componentValue);
                                            }
                                            break;
                                        }
                                        case 79: {
                                            counters.offset++;
                                            // The unsigned reading is subtracted from 32768 and
                                            // scaled by 0.01. Raw 32768 gives 0.0, raw 32668 gives
                                            // 1.0, and raw 0 gives 327.68.
                                            double relativeHeading = (32768 - counters.readUInt16()) * 0.01;
                                            state.secondaryChannel.putValue(14, relativeHeading);
                                            break;
                                        }
                                        case 93: {
                                            counters.offset++;
                                            int component = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            int rawComponent = counters.readInt16();
                                            double componentValue;
                                            if (rawComponent == Short.MIN_VALUE) {
                                                componentValue = Double.NaN;
                                            } else {
                                                componentValue = rawComponent * 0.1;
                                            }
                                            int sensorId;
                                            // Selectors 1 to 3 map to three ids, and the
                                            // missing-value rule is the same as for opcode 72.
                                            switch (component) {
                                                case 1:
                                                    sensorId = 1012;
                                                    break;
                                                case 2:
                                                    sensorId = 10028;
                                                    break;
                                                case 3:
                                                    sensorId = 1001;
                                                    break;
                                                default:
                                                    sensorId = 0;
                                                    break;
                                            }
                                            if (!Double.isNaN(componentValue) && sensorId != 0) {
                                                state.secondaryChannel.putValue(sensorId, componentValue);
                                            }
                                            break;
                                        }
                                        case 94: {
                                            counters.offset++;
                                            int component = counters.data[counters.offset] & 0xff;
                                            counters.offset++;
                                            // The signed scale byte is a power of ten applied on
                                            // top of the 0.1 unit. Scale 2 with raw 15 gives
                                            // 150.0, and scale -1 with raw 15 gives 0.15.
                                            byte scale = counters.data[counters.offset];
                                            counters.offset++;
                                            int rawComponent = counters.readInt16();
                                            double componentValue;
                                            if (rawComponent == Short.MIN_VALUE) {
                                                componentValue = Double.NaN;
                                            } else {
                                                componentValue = Math.pow(10.0, scale) * rawComponent * 0.1;
                                            }
                                            int sensorId;
                                            switch (component) {
                                                case 1:
                                                    sensorId = 10062;
                                                    break;
                                                case 2:
                                                    if (state.mode == 1) {
                                                        sensorId = 1002;
                                                        // In mode 1 the value is rescaled by 100/700 and
                                                        // clamped to the range 0 to 100; 350 becomes 50.0,
                                                        // and 1400 is capped at 100.0.
                                                        componentValue = Math.max(0.0, Math.min(100.0, componentValue * 100.0 / 700.0));
                                                        break;
                                                    }
                                                    sensorId = 1007;
                                                    break;
                                                case 3:
                                                    sensorId = 10037;
                                                    break;
                                                case 4:
                                                    sensorId = 1011;
                                                    break;
                                                case 5:
                                                    sensorId = 10027;
                                                    // A fixed 101.0 is added, so a reading of -1.0 is
                                                    // stored as 100.0.
                                                    componentValue += 101.0;
                                                    break;
                                                default:
                                                    sensorId = 0;
                                                    break;
                                            }
                                            if (!Double.isNaN(componentValue) && sensorId != 0) {
                                                state.secondaryChannel.putValue(sensorId, componentValue);
                                            }
                                            break;
                                        }
                                        default:
                                            break;
                                    }
                                }
                                // Only a record that passed its checksum advances by its full
                                // length and adds to elapsed, the count of consecutive good
                                // records.
                                state.sequence = recordLength;
                                state.elapsed++;
                            }
                        }
                    }
                }
            }
            // The rest of the buffer holds no whole record yet, so parsing stops and the remaining
            // bytes are kept.
            if (state.sequence == 0) {
                break;
            }
            // Once five good records in a row have been parsed, the records collected by state are
            // handed to the listener and cleared. elapsed is not cleared here, so every further
            // good record hands them out again until a skipped byte resets the count.
            if (state.elapsed >= 5) {
                for (RecordBuffer record : state.records) {
                    if (listener != null) {
                        listener.onResult(record);
                    }
                    // Only records whose int at byte offset 12 equals 1 are checked for a time
                    // under key 1. Long.MAX_VALUE counts as absent, and a time is reported only if
                    // it is later than any seen before.
                    if (record.byteBuffer.getInt(12) == 1) {
                        long gpsTimeMs = record.findLong(1);
                        if (gpsTimeMs != Long.MAX_VALUE && lastSampleTime < gpsTimeMs) {
                            lastSampleTime = gpsTimeMs;
                            // deviceTimeMs is the record time minus System.nanoTime in
                            // milliseconds. nanoTime has an arbitrary origin, so this value is
                            // useful only compared with other values taken the same way.
                            long deviceTimeMs = lastSampleTime != Long.MAX_VALUE ? lastSampleTime - System.nanoTime() / 1000000L : Long.MAX_VALUE;
                            long timeMs = lastSampleTime;
                            if (progressListener != null) {
                                progressListener.onProgress(this, deviceTimeMs, timeMs);
                            }
                        }
                    }
                }
                // The records are cleared even when no listener is set, so they are dropped rather
                // than kept.
                state.records.clear();
            }
        }
        // Only the consumed prefix is dropped; a partial record at the end stays for the next
        // decode call.
        buffer.discard(index);
        return 0;
    }

    /**
     * Does nothing, because times come only from the timestamp records parsed in decode.
     */
    @Override
    public final void onTimestamp(long sequence, long timeNanos) {
    }

    /**
     * Returns the buffer and state to their starting values: no buffered bytes, both times back to
     * the Long.MAX_VALUE that case 55 checks, zero offset and run count, and empty channels and
     * record list. lastSampleTime is left as it was, so after a reset progress is still reported
     * only for times later than any seen before.
     */
    @Override
    public final void reset() {
        buffer.mLength = 0;
        buffer.offset = 0;
        buffer.finished = false;
        state.primaryTime = Long.MAX_VALUE;
        state.secondaryTime = Long.MAX_VALUE;
        state.timeOffset = 0;
        state.elapsed = 0;
        state.primaryChannel.values.clear();
        state.primaryChannel.firstTime = Long.MAX_VALUE;
        state.primaryChannel.dirty = false;
        state.secondaryChannel.values.clear();
        state.secondaryChannel.firstTime = Long.MAX_VALUE;
        state.secondaryChannel.dirty = false;
        state.records.clear();
    }

    /**
     * Latest record time passed to progressListener. It starts at 0, so only times above 0 are
     * reported.
     */
    private long lastSampleTime;
    /**
     * Holds appended input until whole records can be parsed; it is constructed with 204800.
     */
    private final ChunkBuffer buffer = new ChunkBuffer(204800);
    /**
     * Parser state shared by decode and reset: the cursor, the opcode length table, the two value
     * channels, the time fields, the run count and the collected records.
     */
    private final RecordLogger state;

    public TelemetryDecoder2(ChunkMap settings, int mode) {
        // Settings keys 13 and 14 are read with Integer.MAX_VALUE as the default argument and
        // passed, together with mode, to the RecordLogger. Mode 1 selects the alternate ids and
        // scales used in decode.
        int limit64Hz = settings.getInt(13, Integer.MAX_VALUE);
        int limit1Hz = settings.getInt(14, Integer.MAX_VALUE);
        state = new RecordLogger(limit64Hz, limit1Hz, mode);
    }
}
