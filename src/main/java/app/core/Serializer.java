/*
 * Turns one value of type T into calls on a ValueWriter.
 */
package app.core;

import java.io.IOException;

public abstract class Serializer<T> {
    public abstract void serialize(T value, ValueWriter writer) throws IOException;
}
