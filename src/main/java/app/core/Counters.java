package app.core;

/// <summary>
/// Reads binary values from the data at the current offset, advancing the offset
/// </summary>
public final class Counters {

	//#region Fields
	byte[] data;
	int offset;
	int limit;
	//#endregion

	public final int readUInt16() {
		int result = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF) & 0xFFFF;
		offset += 2;
		return result;
	}

	/**
	 * Little-endian, unlike readUInt16: 0x34 0x12 gives 0x1234, and 0x00 0x80 gives -32768.
	 */
	public final int readInt16() {
		int result = (data[offset] & 0xFF) | ((data[offset + 1] & 0x7F) << 8);
		if ((data[offset + 1] & 0x80) != 0)
			result -= 0x8000;
		offset += 2;
		return result;
	}

	/**
	 * Returned as long so values from 2^31 upward stay positive.
	 */
	public final long readUInt32() {
		long result = ((long) (data[offset] & 0xFF) << 24) | ((long) (data[offset + 1] & 0xFF) << 16) | ((long) (data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		offset += 4;
		return result;
	}

	/**
	 * The top bit is the sign: 0x80 0x05 gives -5, and 0x80 0x00 gives 0.
	 */
	public final int readSignMagnitude16() {
		int result = ((data[offset] & 0x80) == 0 ? 1 : -1) * (((data[offset] & 0x7F) << 8) | data[offset + 1] & 0xFF);
		offset += 2;
		return result;
	}

	public final int readUInt24() {
		int result = ((data[offset] & 0xFF) << 16) | ((data[offset + 1] & 0xFF) << 8) | (data[offset + 2] & 0xFF);
		offset += 3;
		return result;
	}

	/**
	 * The same bytes as readUInt32, but values from 2^31 upward wrap negative.
	 */
	public final int readInt32() {
		int result = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		offset += 4;
		return result;
	}
}
