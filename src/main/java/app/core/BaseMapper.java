package app.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The app's JSON mapper: every class it writes or reads has its own Serializer and Deserializer,
 * registered by exact class in serializers and deserializers. Subclasses say what happens on
 * failure.
 */
public abstract class BaseMapper {
    public final HashMap<Class, Serializer<?>> serializers = new HashMap<Class, Serializer<?>>();
    public final HashMap<Class, Deserializer<?>> deserializers = new HashMap<Class, Deserializer<?>>();
    /** The codecs that writers get. */
    protected final HashMap<Class, Serializer<?>> generatorFactory = serializers;
    /** The codecs that readers get. */
    protected final HashMap<Class, Deserializer<?>> parserFactory = deserializers;

    public abstract <T> void writeToFile(File file, T value, Class<T> type);

    public abstract <T> String toJson(T value, Class<T> type);

    public abstract <T> byte[] writeToBytes(T value, Class<T> type);

    public abstract <T> T readFromFile(File file, Class<T> type);

    public abstract <T> T fromJson(String content, Class<T> type);

    public abstract <T> T readFromStream(InputStream in, Class<T> type);

    public abstract <T> T readFromBytes(byte[] bytes, Class<T> type) throws IOException;
}
