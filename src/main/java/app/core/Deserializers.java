/*
 * Keeps a table of deserializers keyed by class and returns the one registered for a requested
 * class, raising IOException when there is none; NodeReader.read resolves every nested read
 * through it.
 */
package app.core;

import java.io.IOException;
import java.util.HashMap;

public abstract class Deserializers {

    private HashMap<Class, Deserializer<?>> deserializers;

    @SuppressWarnings("unchecked")
    public final <T> Deserializer<T> getDeserializer(Class<T> klass) throws IOException {
        Deserializer<T> deser = (Deserializer<T>) deserializers.get(klass);
        if (deser == null) {
            throw new IOException("no deserializer for "+klass.toString());
        }
        return deser;
    }

    public Deserializers(HashMap<Class, Deserializer<?>> deserializers) {
        this.deserializers = deserializers;
    }
}
