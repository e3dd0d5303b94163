/*
 * Holds a static, class-load-built array of two byte sources.
 */
package app.core;

final class ProviderRegistry {
    static final ByteSource[] PROVIDERS = {new FixedByteSource(ByteSource.decode("")),
            new DecodedByteSource(ByteSource.decode(""))};
}
