package app.core;

import java.io.Closeable;

/**
 * Supplies a stream of bytes.
 */
public interface Source extends Closeable {
	/**
	 * Reads up to {@code byteCount} bytes from this source into {@code sink} and returns the
	 * number of bytes read.
	 */
	long read(Buffer sink, long byteCount);

	/** Returns the timeout for this source. */
	Timeout timeout();

	/**
	 * Closes this source.
	 */
	@Override
	void close();
}
