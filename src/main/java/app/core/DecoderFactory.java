package app.core;

import com.valrinia.nativeapi.jni.JniApiB;

/**
 * Makes the decoder of one data format (a logger's file, a session file, an OBD mode), given the
 * device id that its records carry and the format's settings. These decoders are parsers of the
 * native engine, driven through JniApiB; without the native library the stand-in's NMEA decoder
 * serves the NMEA type (3), and create returns null for the others.
 */
public class DecoderFactory {
    public BaseDecoder create(int deviceId, int type, ChunkMap settings) {
        if (!AppSingleton.isNativeLoaded()) {
            return type == 3 ? new app.engine.NmeaDecoder(deviceId, settings) : null;
        }
        return new NativeDecoder(deviceId, type, settings);
    }

    /**
     * A decoder whose work the native parser does; the parser calls back through JniApiB with
     * records and progress.
     */
    static final class NativeDecoder extends BaseDecoder {
        private final JniApiB parser;

        NativeDecoder(int deviceId, int type, ChunkMap settings) {
            this.parser = new JniApiB(this, deviceId, type, settings);
        }

        @Override
        public final int decode(ChunkBuffer input, ChunkBuffer output) {
            return this.parser.c(input, output);
        }

        @Override
        public final void reset() {
            this.parser.d();
        }

        @Override
        public final void shutdown() {
            this.parser.f();
        }

        @Override
        public final void onTimestamp(long offset, long time) {
            this.parser.e(offset, time);
        }
    }
}
