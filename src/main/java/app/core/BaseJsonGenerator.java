/*
 * Supplies shared state and default behavior for JSON generators. The constructor reads the
 * feature bitmask once, builds a parentless root write context, and keeps an optional codec.
 * writeObject sends values through that codec when one is set. Without a codec it writes a fixed
 * set of simple types directly and fails on anything else. Raw value writes first pass the
 * subclass's verifyRawWrite check.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseJsonGenerator
  extends JsonGenerator
{
  private TreeCodec _objectCodec;
  protected int _features;
  protected boolean _cfgNumbersAsStrings;
  protected JsonPathNode _writeContext = null;

  private boolean _closed;

  protected BaseJsonGenerator(int features, TreeCodec codec)
  {
    this._features = features;
    // A duplicate detector is attached to the root context only when the
    // STRICT_DUPLICATE_DETECTION bit is set in the given features; otherwise the context gets
    // null.
    this._writeContext = new JsonPathNode(0, null,
      Feature.STRICT_DUPLICATE_DETECTION.enabledIn(features) ? new DuplicateDetector(this) : null);

    this._objectCodec = codec;
    // Cached once from the constructor's bitmask, so later changes to _features do not update this
    // flag.
    this._cfgNumbersAsStrings = Feature.WRITE_NUMBERS_AS_STRINGS.enabledIn(features);
  }

  @Override
  public SchemaInfo getSchema() {
    return SchemaRegistry.forClass(getClass());
  }

  @Override
  public final JsonGenerator normalize()
  {
    // With no codec, a NullCodec is installed through setCodec and setCodec's result is returned;
    // otherwise this generator is returned unchanged.
    return getCodec() == null ? setCodec(new NullCodec()) : this;
  }

  public final JsonPathNode getWriteContext()
  {
    return this._writeContext;
  }

  @Override
  public void writeSerializedRaw(SerializedValue raw)
  {
    writeRawText(raw.getValue());
  }

  @Override
  public void writeSerializedValue(SerializedValue serialized)
  {
    writeString(serialized.getValue());
  }

  protected abstract void verifyRawWrite(String paramString);

  @Override
  public final void writeRawValue(String text)
  {
    // The check runs before any text is emitted, so a subclass can reject a raw value in the
    // current write context before output changes.
    verifyRawWrite("write raw value");
    writeRawValueText(text);
  }

  @Override
  public int writeBinary(ColorBinder.Variant b64variant, InputStream data, int dataLength)
    throws IOException
  {
    // Streamed binary input is not handled at this level; 0 is returned only if reportUnsupported
    // comes back normally.
    reportUnsupported();
    return 0;
  }

  @Override
  public final void writeObject(Object value)
  {
    // Null becomes a JSON null without consulting the codec.
    if (value == null) {
      writeNull();
    } else {
      // A codec takes precedence over every built-in type check below, including String and
      // Number.
      if (this._objectCodec != null) {
        this._objectCodec.writeValue(this, value);
        return;
      }
      if (value == null) {
        writeNull();
      } else {
        if ((value instanceof String)) {
          writeString((String)value);
          return;
        }
        // Without a codec only simple wrapper types can be written
        if ((value instanceof Number)) {
          // A Number subclass not matched below, for example one from another library, falls out
          // of this branch and reaches the exception.
          Number n = (Number)value;

          if ((n instanceof Integer)) {
            writeNumber(n.intValue());
            return;
          }
          if ((n instanceof Long)) {
            writeNumber(n.longValue());
            return;
          }
          if ((n instanceof Double)) {
            writeNumber(n.doubleValue());
            return;
          }
          if ((n instanceof Float)) {
            writeNumber(n.floatValue());
            return;
          }
          if ((n instanceof Short)) {
            writeNumber(n.shortValue());
            return;
          }
          if ((n instanceof Byte)) {
            writeNumber(n.byteValue());
            return;
          }
          if ((n instanceof BigInteger)) {
            writeNumber((BigInteger)n);
            return;
          }
          if ((n instanceof BigDecimal)) {
            writeNumber((BigDecimal)n);
            return;
          }
          if ((n instanceof AtomicInteger)) {
            writeNumber(((AtomicInteger)n).get());
            return;
          }
          if ((n instanceof AtomicLong)) {
            writeNumber(((AtomicLong)n).get());
            return;
          }
        }
        else {
          byte[] data;

          if ((value instanceof byte[])) {
            data = (byte[])value;
            // The whole array is written, from offset 0 through its full length, using the default
            // encoding variant.
            writeBinary(ByteEncoding.getDefault(), data, 0, data.length);
            return;
          }
          if ((value instanceof Boolean)) {
            writeBoolean(((Boolean)value).booleanValue());
            return;
          }
          if ((value instanceof AtomicBoolean)) {
            writeBoolean(((AtomicBoolean)value).get());
            return;
          }
        }
        // Reached by any value that is neither a String, one of the listed Number types, a byte
        // array, a Boolean nor an AtomicBoolean; the message names its runtime class.
        throw new IllegalStateException("No ObjectCodec defined for the generator, can only serialize simple wrapper types (type passed " + value.getClass().getName() + ")");
      }
    }
  }

  @Override
  public void close() throws IOException {
    // Only the flag is set here; no underlying output is closed by this method.
    _closed = true;
  }
}
