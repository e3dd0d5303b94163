/*
 * A serializable source whose subclasses supply a binary stream, a character reader or an input
 * stream.
 */
package app.core;

import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;

public abstract class StreamSource implements Serializable {
    public abstract InputStream openBinaryStream();

    public abstract Reader openReader();

    public abstract InputStream openInputStream();
}
