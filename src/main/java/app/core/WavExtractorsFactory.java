/*
 * Supplies an ExoPlayer ExtractorsFactory, shared as one static instance, whose extractor array
 * comes from a static method on WavExtractor.
 */
package app.core;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.wav.WavExtractor;

public final class WavExtractorsFactory implements ExtractorsFactory {
    public static final WavExtractorsFactory INSTANCE = new WavExtractorsFactory();

    @Override
    public final Extractor[] createExtractors() {
        return WavExtractor._lambda$static$0();
    }
}
