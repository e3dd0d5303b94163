package app.core;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/// <summary>
/// A stream that writes into a ByteBuffer
/// </summary>
public final class ByteBufferOutputStream extends OutputStream {

	public ByteBufferOutputStream(ByteBuffer buffer) {
		this.buffer = buffer;
	}

	//#region OutputStream inheritance
	@Override
	public final void write(int b) {
		// Writes go at the buffer's position and advance it; the buffer never grows, so a full
		// buffer throws BufferOverflowException.
		buffer.put((byte) b);
	}

	@Override
	public final void write(byte[] buffer, int offset, int count) {
		this.buffer.put(buffer, offset, count);
	}
	//#endregion

	//#region Fields
	private ByteBuffer buffer;
	//#endregion
}
