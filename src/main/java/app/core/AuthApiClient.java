/*
 * Supplies a TreeCodecImpl to its base: when none is passed in, the constructor creates one bound
 * to this instance.
 */
package app.core;

public final class AuthApiClient extends ParserFeatures {

    @Override
    public final TreeCodec getTreeCodec() {
        // The cast holds for codecs set by the constructors, which only pass or create
        // TreeCodecImpl.
        return (TreeCodecImpl)codec;
    }

    public AuthApiClient() {
        this(null);
    }

    public AuthApiClient(TreeCodecImpl codec) {
        super(codec);
        if(codec == null)
            setCodec(new TreeCodecImpl(this));
    }
}
