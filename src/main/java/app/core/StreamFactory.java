/*
 * Serializable base whose subclasses open either a byte output stream or a character writer.
 */
package app.core;

import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;

public abstract class StreamFactory implements Serializable {
    public abstract OutputStream openOutputStream();

    public abstract Writer openWriter();

}
