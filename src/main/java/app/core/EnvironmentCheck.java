package app.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public final class EnvironmentCheck
{
	// Counters that steer the branch choices below.
	private static int stateA = 1;
	private static int stateB = 0;

	/**
	 * Returns 1026 whenever a guarded step throws. Returns 1024 when neither the probe nor the
	 * file scan detects anything. Otherwise returns probe.report with 1025 or 1034.
	 */
	public static int checkEnvironment() {

		Reflection.Probe probe;
		try {
			probe = new Reflection.Probe();
			final Boolean probeResult = (Boolean) Reflection.invoke(decodeString(encodedBytes[9], encodedBytes[32], (short) 272), Class.forName(decodeString(encodedBytes[272], encodedBytes[9], (short) 257)), probe);
			if (probeResult.booleanValue())
				return probe.report(1025);
		}
		catch (Exception ignored) {
			return 1026;
		}

		stateB = (stateA + 0x7d) % 128;

		boolean detected;
		try {
			if (probe.isTriggered())
				return probe.report(1025);
			detected = hasPositiveEntry(probe);
		}
		catch (Exception ignored) {
			return 1026;
		}

		if (!detected) {
			final int round = stateA + 17;
			stateB = round % 128;
			try {
				detected = probe.isTriggered();
				// Parity of round decides whether the null call throws. A throw returns 1026, so
				// the result also depends on stateA left by earlier calls.
				if (round % 2 != 0)
					((EnvironmentCheck) null).superHashCode(); // Always throws and ends in the catch below.
			}
			catch (Exception ignored) {
				return 1026;
			}

			if (!detected) {
				stateA = (stateB + 57) % 128;
				final int nextRound = stateB + 5;
				stateA = nextRound % 128;
				// This call is outside any try, so when nextRound is even the NullPointerException
				// leaves checkEnvironment.
				if (nextRound % 2 == 0)
					((EnvironmentCheck) null).superHashCode(); // Always throws.
				return 1024;
			}
		}

		final int result;
		try {
			result = probe.report(1034);
		}
		catch (Exception ignored) {
			return 1026;
		}
		stateA = (stateB + 71) % 128;
		return result;
	}

	/*
		Private
	 */

	private static final byte[] encodedBytes = {61, -84, -98, -80, -2, 9, -9, 13, -17, 19, -15, -34, 34, 13, 2, -11, -3, 3, -6, -2, 19, -15, -9, 21, -21, -51, 69, -14, -2, 18, -3, -9, 11, 5, -75, 53, 2, 13, 2, -70, 42, -35, -5, 9, 10, 34, 13, 2, -11, -3, 3, -6, -2, 19, -15, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 21, 44, -1, 6, -15, 19, -4, -2, 15, -33, 34, -19, 8, -5, -2, 17, -28, -35, -5, 0, 32, 34, -9, 5, -11, 6, 7, -15, 11, 65, 2, -3, -12, -52, 68, -14, 7, -6, -55, 68, 1, -19, 19, 1, -2, -9, 21, -21, 23, -74, 69, -14, -2, 18, -3, -9, 11, 5, -75, 51, 20, -1, -12, -58, 74, -67, -5, 0, -2, 42, -35, -5, 0, 32, 34, -9, 5, -11, 6, 7, -15, 11, -9, 21, -21, -51, 69, -14, -2, 18, -3, -9, 11, 5, -75, 53, 2, 13, 2, -70, 21, 34, 13, 2, -11, -3, 3, -6, -2, 19, -15, -31, 27, 2, 17, -5, 3, 7, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 66, -3, -63, 34, 17, 2, 8, -10, 6, -2, -24, 20, 13, -13, 6, -2, 13, -42, 7, -5, 9, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 66, -3, -63, 34, 17, 2, 8, -10, 6, -2, -28, 37, -8, 9, -10, -2, 7, -13, 19, 1, -3, -13, 14, 13, -10, 14, -3, -6, -5, -54, 65, 4, -69, 22, 33, -3, 19, -14, 10, -47, 33, -3, 19, -14, 0, -2, 13, -47, 44, -1, 0, -9, -2, 17, -15, -1, -2, 15, -36, 17, 2, 8, -10, 6, -2, -28, 37, -8, 9, -2, -17, 2, 2, 13, -2, -7, -5, -2, 15, -51, 47, 0, -4, -3, -6, -2, 19, -11, 6, -1, -37, 37, -8, 9, -3, -65, 54, 1, -3, 19, -14, 0, -6, 1, 10, -7, 11, -17, 4, 45, -10, 14, -3, -6, -5, -68, 36, 33, -3, 19, -14, -59, 35, -18, 4, 45, -10, 14, -3, -6, -5, -56, 23, -6, 24, -2, -5, -45, 55, -5, -15, -36, 49, 0, -17, 24, -2, 15, -36, 17, 2, 8, -10, 6, -2, -24, 20, 13, -13, 6, -2, 13, -2, 15, -36, 17, 2, 8, -10, 6, -2, -23, 19, 12, -8, -2, 15, -43, 37, 5, 1, -19, 13, -11, 2, 13, -10, 14, -3, -6, -5, -54, 53, 12, -1, 6, -15, 9, 6, -70, 66, -3, -63, 37, 22, -2, 7, -13, 19, 1, -3, -13};

	/**
	 * Reads a file line by line. The first line that contains the chosen text is split, and the
	 * method returns true when the second field is a positive int. Any Exception gives false.
	 * Other throwables are rethrown after closing the reader.
	 */
	private static boolean hasPositiveEntry(Reflection.Probe probe) {

		final File file;
		try {
			file = (File)Reflection.construct(File.class, new Class[] { String.class }, new Object[] { decodeString(encodedBytes[23], encodedBytes[26], (short) 94) }, probe);
		}
		catch (Exception ex) {
			return false;
		}

		BufferedReader reader = null;
		boolean found = false;
		try {
			reader = new BufferedReader(new FileReader(file));
			stateA = (stateB + 47) % 128;

			String nextLine;
			while ((nextLine = reader.readLine()) != null) {
				final int round = stateA + 23;
				stateB = round % 128;
				// Which text is searched for alternates with the parity of stateA.
				if (round % 2 != 0) {
					final byte key = encodedBytes[83];
					if (!nextLine.toLowerCase().contains(decodeString((short) 50, key, (short) (key & 0x5809))))
						continue;
				}
				else {
					final byte key = encodedBytes[89];
					if (!nextLine.toLowerCase().contains(decodeString((short) 29, key, (short) (key ^ 0x12f | key & 0x12f))))
						continue;
				}
				final String[] parts = nextLine.split(decodeString(encodedBytes[250], (byte) -encodedBytes[133], (short) 396));
				if (parts.length >= 2) {
					stateB = (stateA + 63) % 128;
					final String value = parts[1];
					if (value != null) {
						stateB = (stateA + 0x67) % 128;
						// A non-numeric field makes Integer.valueOf throw. That ends the scan with
						// false instead of trying later lines.
						if (Integer.valueOf(value.trim()).intValue() > 0) {
							stateB = (stateA + 0x43) % 128;
							found = true;
							break;
						}
					}
				}
				stateB = (stateA + 0x23) % 128;
			}
		}
		catch (Throwable ex) {
			try {
				if (reader != null) {
					reader.close();
					stateB = (stateA + 105) % 128;
				}
			}
			catch (IOException ignored) { }
			catch (Exception ignored) {
				return false;
			}
			if (ex instanceof Exception)
				return false;
			// rethrow's unchecked cast lets any Throwable pass without declaring it.
			throw rethrow(ex);
		}

		if (found) {
			try {
				reader.close();
			}
			catch (IOException ignored) { }
			catch (Exception ignored) {
				return false;
			}
			return true;
		}

		try {
			reader.close();
		}
		catch (Exception ignored) {
			return false;
		}
		stateA = (stateB + 81) % 128;
		return false;
	}

	// Decodes a string from the encoded table.
	private static String decodeString(short d1, short d2, short d3) {

		final int round = stateB + 63;
		stateA = round % 128;

		int length;
		int index;
		int value;
		int position;
		byte[] bytes;
		if (round % 2 == 0) {
			position = d3 + 36;
			length = 98 >> d1;
			value = 89 % d2;
			index = 1;
			bytes = new byte[length];
		}
		else {
			length = 38 - d1;
			bytes = new byte[length];
			value = 116 - d2;
			position = d3 + 4;
			index = 0;
		}

		stateB = (stateA + 89) % 128;

		while (true) {
			final int next = index + 1;
			position++;
			bytes[index] = (byte) value;
			if (next == length)
				return new String(bytes, 0).intern();
			final byte delta = encodedBytes[position];
			stateB = (stateA + 113) % 128;
			value = delta + value;
			index = next;
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
