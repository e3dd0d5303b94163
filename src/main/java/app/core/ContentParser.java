package app.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * One read of JSON: the parser over the source, whose codec reads the tree, and the deserializers
 * the read resolves classes with.
 */
public final class ContentParser extends Deserializers {
    private static final MappingJsonFactory FACTORY = new MappingJsonFactory();

    public final JsonParser tokenParser;

    ContentParser(HashMap<Class, Deserializer<?>> deserializers, File file) throws IOException {
        super(deserializers);
        this.tokenParser = FACTORY.createParser(file);
    }

    ContentParser(HashMap<Class, Deserializer<?>> deserializers, String content) throws IOException {
        super(deserializers);
        this.tokenParser = FACTORY.createParser(content);
    }

    ContentParser(HashMap<Class, Deserializer<?>> deserializers, InputStream in) throws IOException {
        super(deserializers);
        this.tokenParser = FACTORY.createParser(in);
    }

    ContentParser(HashMap<Class, Deserializer<?>> deserializers, byte[] bytes) throws IOException {
        super(deserializers);
        this.tokenParser = FACTORY.createParser(bytes);
    }
}
