/*
 * Splits a byte-stream H.264 sample into NAL units and reads the frame size from its SPS.
 * parseAvcSample scans the packet's buffer with findNalStart and records each unit's type and byte
 * range in packet.frames. It then copies the type 7 range and strips emulation prevention bytes
 * with removeEmulationPrevention. The result is fed bit by bit through a WorkSourceUtil to
 * SpsData.parseSps. The cropped width and height are written back into the packet, and a type 5
 * unit sets packet.flushed. One SpsData instance is shared by all calls, so its fields are reset
 * before each parse.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

// дает возможность разглядеть содержимое packet: находит NAL unit'ы, а из SPS извлекает ширину и высоту кадра
//     единица обмена данными называется NAL unit
//        NAL unit делится на 2 части NAL header + rbsp
//    o  NAL header 1-байт
//        первый бит - свободный
//        следующие 2 указатель на значимость
//        следующие 5 тип нал юнита. Значения по которым можем понимать какой тип у нал юнита.
//    o  перед NAL unit идет стартовый код, который обозначает что идет NAL unit
//          ищутся следующие паттерны либо 0x00 0x00 0x01, либо 0x00 0x00 0x00 0x01
    public final class AvcSampleParser {

        /**
         * Reused on every call. parseSps writes some fields only when their flags are set, so
         * parseAvcSample resets them first.
         */
        private SpsData spsData;

        public AvcSampleParser() {
            this.spsData = new SpsData();
        }

        /**
         * Returns false only when reading SPS bits throws IOException, and any units recorded
         * before that stay in packet.frames. On return the buffer position is at its limit,
         * because the scan stops only when findNalStart runs out of bytes.
         */
        public final boolean parseAvcSample(OutputBuffer packet) {
            try {

                ByteBuffer media = packet.buffer;
                // Each successful call leaves the position just after a start code, so the unit's
                // header byte is next. Any bytes before the first start code are passed over.
                while (findNalStart(media) != -1) {
                    // Marks the header position so the look-ahead for the next start code can be
                    // undone.
                    media.mark();
                    int sampleEnd;
                    int startPosition = media.position();
                    sampleEnd = findNalStart(media);
                    if (sampleEnd == -1) {
                        sampleEnd = media.limit();
                    }
                    media.reset();
                    // A unit is recorded only if it has a header byte plus at least one more byte.
                    if ((sampleEnd - startPosition) > 1) {
                        // The low five bits of the header give the type: for example, 0x67 gives 7
                        // and 0x65 gives 5.
                        int ntype = media.get() & 0x1f;
                        // The range starts at the header byte, just after the start code. Its
                        // second value is a length, not an end offset.
                        packet.frames.put(ntype, new OutputBuffer.Range2(startPosition, sampleEnd - startPosition));
                    }
                    // Jumps back to the next start code so that the loop condition finds it again
                    // and consumes it.
                    media.position(sampleEnd);
                }

                byte[] sps = null;
                OutputBuffer.Range2 spsRange = packet.frames.get(7);
                if (spsRange != null) {
                    // The SPS bytes are copied through a temporarily narrowed window, and the
                    // scan's position and limit are then put back.
                    int prevPos = packet.buffer.position();
                    int prevLim = packet.buffer.limit();
                    sps = new byte[spsRange.end];
                    packet.buffer.position(spsRange.start);
                    packet.buffer.limit(spsRange.start + spsRange.end);
                    packet.buffer.get(sps, 0, spsRange.end);
                    packet.buffer.limit(prevLim);
                    packet.buffer.position(prevPos);
                    // The bit reader needs the raw SPS bits, so escape bytes inserted after two
                    // zeros are removed first.
                    sps = removeEmulationPrevention(sps);
                }
                if (sps != null) {
                    // These defaults describe an SPS without the optional fields. parseSps writes
                    // the separate-plane flag only for 4:4:4 and the crop offsets only when
                    // cropping is on, so without this reset the values of a previous packet would
                    // remain.
                    spsData.chromaFormatIdc = 1;
                    spsData.picHeightInMapUnitsMinus1 = 0;
                    spsData.picWidthInMbsMinus1 = 0;
                    spsData.separateColourPlane = false;
                    spsData.frameMbsOnly = false;
                    spsData.frameCropping = false;
                    spsData.cropLeft = 0;
                    spsData.cropRight = 0;
                    spsData.cropTop = 0;
                    spsData.cropBottom = 0;
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(sps);
                    WorkSourceUtil reader = new WorkSourceUtil(inputStream);
                    // Skips the spare bit and the two importance bits of the header, and parses
                    // only if the 5-bit type is 7.
                    reader.readBits(3);
                    if (reader.readBits(5) == 7) {
                        spsData.parseSps(reader);
                        // Sizes are counted in 16-pixel macroblocks. Example: picWidthInMbsMinus1
                        // 119 gives 120 << 4 = 1920, and picHeightInMapUnitsMinus1 67 with
                        // frameMbsOnly gives 68 << 4 = 1088.
                        int width = (spsData.picWidthInMbsMinus1 + 1) << 4;
                        // Without frameMbsOnly, each map unit is a pair of fields, so the height
                        // doubles.
                        int cropUnitY = spsData.frameMbsOnly ? 1 : 2;
                        int height = (cropUnitY * (spsData.picHeightInMapUnitsMinus1 + 1)) << 4;
                        if (spsData.frameCropping) {
                            // единицы обрезки зависят от субдискретизации цветности (ChromaArrayType)
                            int cropUnitX;
                            // This is ChromaArrayType, which is 0 for separate colour planes or
                            // monochrome. In those cases crop offsets count single samples
                            // horizontally, and vertically only the field factor applies.
                            if ((!spsData.separateColourPlane ? spsData.chromaFormatIdc : 0) != 0) {
                                switch (spsData.chromaFormatIdc) {
                                    case 0:
                                        cropUnitX = 0;
                                        break;
                                    case 3:
                                        cropUnitX = 1;
                                        break;
                                    default:
                                        cropUnitX = 2;
                                        break;
                                }
                                int subHeightC;
                                switch (spsData.chromaFormatIdc) {
                                    case 0:
                                        subHeightC = 0;
                                        break;
                                    case 2:
                                    case 3:
                                        subHeightC = 1;
                                        break;
                                    default:
                                        subHeightC = 2;
                                        break;
                                }
                                // For 4:2:0 this gives 2 for progressive content and 4 for
                                // interlaced content.
                                cropUnitY = subHeightC * cropUnitY;
                            } else {
                                cropUnitX = 1;
                            }
                            // Continuing the 1088 example with 4:2:0 and cropBottom 4: height
                            // becomes 1088 - 2 * 4 = 1080, and width stays 1920.
                            width -= cropUnitX * (spsData.cropLeft + spsData.cropRight);
                            height -= cropUnitY * (spsData.cropTop + spsData.cropBottom);
                        }
                        // The width is stored in pendingCount and the height in flags.
                        packet.pendingCount = width;
                        packet.flags = height;
                    }
                }

                // A type 5 unit, which is an IDR slice, marks the packet as flushed.
                if (packet.frames.get(5) != null) {
                    packet.flushed = true;
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }

        /**
         * Returns the index of the first byte of the next 00 00 01 or 00 00 00 01, or -1 if none
         * remains. The position is left just after the 01. A zero before a three-byte code is
         * counted in the returned start, so it does not belong to the preceding unit. A 0xFF byte
         * is scanned like any other byte.
         */
        private static int findNalStart(ByteBuffer sample) {
            // The window starts at -1 so the first bytes of the buffer cannot match a start code
            // built from bytes that were never read.
            byte i1 = -1;
            byte i2 = -1;
            byte i3 = -1;
            int start = -1;
            while (sample.remaining() > 0) {
                byte b = sample.get();
                // The four-byte form is tested first. For example, with 00 00 00 01 at offsets 10
                // to 13 the result is 10, not 11.
                if ((i3 == 0) && (i2 == 0) && (i1 == 0) && (b == 1)) {
                    start = sample.position() - 4;
                    break;
                } else if ((i2 == 0) && (i1 == 0) && (b == 1)) {
                    start = sample.position() - 3;
                    break;
                } else {
                    // Slides the three-byte window, so i1 always holds the most recent byte.
                    i3 = i2;
                    i2 = i1;
                    i1 = b;
                }
            }
            return start;
        }

        /**
         * Drops each 0x03 that follows two or more zero bytes. For example, 67 00 00 03 01 becomes
         * 67 00 00 01.
         */
        private static byte[] removeEmulationPrevention(byte[] data) {
            byte[] out = new byte[data.length];
            int n = 0;
            int zeros = 0;
            for (byte b : data) {
                if (zeros >= 2 && b == 3) {
                    // Resetting the count means a second 03 right after is kept, so 00 00 03 03
                    // becomes 00 00 03.
                    zeros = 0;
                    continue;
                }
                out[n++] = b;
                zeros = (b == 0) ? zeros + 1 : 0;
            }
            // Trims the array to the bytes kept. The result is never longer than the input.
            return Arrays.copyOf(out, n);
        }

        /**
         * Holds the SPS fields that the frame size depends on. The other syntax elements are read
         * only to move the bit position forward, so every read must stay in bitstream order.
         */
        public static final class SpsData {
            int chromaFormatIdc;
            int picWidthInMbsMinus1;
            int picHeightInMapUnitsMinus1;
            boolean separateColourPlane;
            boolean frameMbsOnly;
            boolean frameCropping;
            int cropLeft;
            int cropRight;
            int cropTop;
            int cropBottom;

            /**
             * Reads the SPS payload after the header byte and stops after the cropping offsets. An
             * IOException from the reader propagates to parseAvcSample.
             */
            void parseSps(WorkSourceUtil reader) throws IOException {
                int profileIdc = (int) reader.readBits(8);
                // Skips the constraint flags and level_idc, then seq_parameter_set_id.
                reader.readBits(16);
                reader.readUnsignedExpGolomb();
                // Only these profiles carry chroma_format_idc, bit depths and scaling matrices.
                // Every other profile implies 4:2:0, which is set below.
                if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 144
                        || profileIdc == 244 || profileIdc == 44 || profileIdc == 118 || profileIdc == 128) {
                    chromaFormatIdc = reader.readUnsignedExpGolomb();
                    if (chromaFormatIdc == 3) {
                        // separate_colour_plane_flag is present only for chroma format 3, which is
                        // 4:4:4.
                        separateColourPlane = reader.readBit() != 0;
                    }
                    // Skips bit_depth_luma_minus8 and bit_depth_chroma_minus8, then the transform
                    // bypass flag.
                    reader.readUnsignedExpGolomb();
                    reader.readUnsignedExpGolomb();
                    boolean bypassDecodingFlag = (reader.readBit() != 0);
                    boolean seqScalingMatrixPresentFlag = (reader.readBit() != 0);
                    if (seqScalingMatrixPresentFlag) {
                        // матрица масштабирования пропускается целиком
                        int listCount = (chromaFormatIdc != 3) ? 8 : 12;
                        for (int i = 0; i < listCount; i++) {
                            if (reader.readBit() != 0) {
                                skipScalingList(reader, i < 6 ? 16 : 64);
                            }
                        }
                    }
                } else {
                    chromaFormatIdc = 1;
                }
                // Skips log2_max_frame_num_minus4, then reads pic_order_cnt_type.
                reader.readUnsignedExpGolomb();
                int picOrderCntType = reader.readUnsignedExpGolomb();
                if (picOrderCntType == 0) {
                    // Skips log2_max_pic_order_cnt_lsb_minus4. Type 2 has no extra fields.
                    reader.readUnsignedExpGolomb();
                } else if (picOrderCntType == 1) {
                    boolean deltaPicOrderAlwaysZeroFlag = (reader.readBit() != 0);
                    // перевод беззнакового Exp-Golomb кода в знаковое значение
                    int offsetForNonRefPic = reader.readUnsignedExpGolomb();
                    // Maps the unsigned code k to a signed value: 1 gives 1, 2 gives -1, 3 gives 2
                    // and 4 gives -2.
                    offsetForNonRefPic = ((offsetForNonRefPic & 1) + (offsetForNonRefPic >> 1)) * (((offsetForNonRefPic & 1) << 1) - 1);
                    int offsetForTopToBottomField = reader.readUnsignedExpGolomb();
                    offsetForTopToBottomField = ((offsetForTopToBottomField & 1) + (offsetForTopToBottomField >> 1)) * (((offsetForTopToBottomField & 1) << 1) - 1);
                    int numRefFramesInPicOrderCntCycle = reader.readUnsignedExpGolomb();
                    // Reads one signed offset for each reference frame in the cycle.
                    for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
                        int offsetForRefFrame = reader.readUnsignedExpGolomb();
                        offsetForRefFrame = ((offsetForRefFrame & 1) + (offsetForRefFrame >> 1)) * (((offsetForRefFrame & 1) << 1) - 1);
                    }
                }
                // Skips max_num_ref_frames, then the gaps-in-frame-num flag.
                reader.readUnsignedExpGolomb();
                boolean gapsInFrameNumValueAllowedFlag = (reader.readBit() != 0);
                // The width is in macroblocks minus one, and the height is in map units minus one.
                picWidthInMbsMinus1 = reader.readUnsignedExpGolomb();
                picHeightInMapUnitsMinus1 = reader.readUnsignedExpGolomb();
                frameMbsOnly = (reader.readBit() != 0);
                if (!frameMbsOnly) {
                    // mb_adaptive_frame_field_flag is present only when frameMbsOnly is false.
                    boolean mbAdaptiveFrameFieldFlag = (reader.readBit() != 0);
                }
                boolean direct8x8InferenceFlag = (reader.readBit() != 0);
                frameCropping = (reader.readBit() != 0);
                // These offsets are in crop units, which parseAvcSample scales by the chroma and
                // field factors.
                if (frameCropping) {
                    cropLeft = reader.readUnsignedExpGolomb();
                    cropRight = reader.readUnsignedExpGolomb();
                    cropTop = reader.readUnsignedExpGolomb();
                    cropBottom = reader.readUnsignedExpGolomb();
                }
            }

            /**
             * Consumes one scaling list without keeping it. Codes are read only while nextScale is
             * non-zero, and a zero means the rest of the list has no bits.
             */
            private static void skipScalingList(WorkSourceUtil reader, int size) throws IOException {
                int lastScale = 8;
                int nextScale = 8;
                for (int j = 0; j < size; j++) {
                    if (nextScale != 0) {
                        int code = reader.readUnsignedExpGolomb();
                        int delta = ((code & 1) + (code >> 1)) * (((code & 1) << 1) - 1);
                        // Adding 256 keeps the sum non-negative before the modulo. Example: with
                        // lastScale 8, code 3 gives delta 2 and nextScale 10, while code 16 gives
                        // delta -8 and nextScale 0, which ends the reads.
                        nextScale = (lastScale + delta + 256) % 256;
                    }
                    if (nextScale != 0) {
                        lastScale = nextScale;
                    }
                }
            }

            public static final int[] mapAttributes = {
                    com.valrinia.pro.R.attr.ambientEnabled,
                    com.valrinia.pro.R.attr.cameraBearing,
                    com.valrinia.pro.R.attr.cameraMaxZoomPreference,
                    com.valrinia.pro.R.attr.cameraMinZoomPreference,
                    com.valrinia.pro.R.attr.cameraTargetLat,
                    com.valrinia.pro.R.attr.cameraTargetLng,
                    com.valrinia.pro.R.attr.cameraTilt,
                    com.valrinia.pro.R.attr.cameraZoom,
                    com.valrinia.pro.R.attr.latLngBoundsNorthEastLatitude,
                    com.valrinia.pro.R.attr.latLngBoundsNorthEastLongitude,
                    com.valrinia.pro.R.attr.latLngBoundsSouthWestLatitude,
                    com.valrinia.pro.R.attr.latLngBoundsSouthWestLongitude,
                    com.valrinia.pro.R.attr.liteMode,
                    com.valrinia.pro.R.attr.mapType,
                    com.valrinia.pro.R.attr.uiCompass,
                    com.valrinia.pro.R.attr.uiMapToolbar,
                    com.valrinia.pro.R.attr.uiRotateGestures,
                    com.valrinia.pro.R.attr.uiScrollGestures,
                    com.valrinia.pro.R.attr.uiTiltGestures,
                    com.valrinia.pro.R.attr.uiZoomControls,
                    com.valrinia.pro.R.attr.uiZoomGestures,
                    com.valrinia.pro.R.attr.useViewLifecycle,
                    com.valrinia.pro.R.attr.zOrderOnTop
            };
        }
    }
