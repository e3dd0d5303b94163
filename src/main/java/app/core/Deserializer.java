package app.core;

import java.io.IOException;

/**
 * Turns what a ValueReader holds into one value of T. It is looked up by exact class, so a subclass
 * needs its own registration.
 */
public abstract class Deserializer<T> {
    public abstract T deserialize(ValueReader reader) throws IOException;
}
