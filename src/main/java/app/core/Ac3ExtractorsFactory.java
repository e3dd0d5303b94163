/*
 * Supplies an ExoPlayer ExtractorsFactory, shared as one static instance, whose extractor array
 * comes from a static method on Ac3Extractor.
 */
package app.core;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.Ac3Extractor;

public final class Ac3ExtractorsFactory implements ExtractorsFactory {
    public static final Ac3ExtractorsFactory INSTANCE = new Ac3ExtractorsFactory();

    @Override
    public final Extractor[] createExtractors() {
        return Ac3Extractor._lambda$static$0();
    }
}
