package app.core;

import android.view.View;

public final class ChannelVisibility implements Runnable {
	View bottomIndicator;
	View topIndicator;
	ByteReader reader;
	
	@Override
	public final void run() {
		// contentScroll must be set before this runs.
		ByteReader.updateScrollIndicators(reader.contentScroll, 
				topIndicator, bottomIndicator);
	}

public static boolean isSpecialType(final int type) {
	// Only the low 15 bits name the type; a set top bit always marks the type special.
	switch (type & 0x7fff) {
		case 37:
		case 43:
			return true;
	}
	return (type & 0x80000000) != 0;
}

public static boolean isCompatible(final int thisType, final boolean thisSpecial,
		final boolean otherSpecial, final boolean otherBoundary) {
	return (thisSpecial || !isSpecialType(thisType)) &&
			(!otherSpecial && otherBoundary || ((thisType & 0x80000000) == 0));
}

/**
 * Modes not listed all share index 5.
 */
public static int toIndex(final int mode) {
	switch (mode) {
		case 0:
			return 0;
		case 4:
			return 1;
		case 5:
			return 2;
		case 6:
			return 3;
		case 10024:
			return 4;
		default:
			return 5;
	}
}

/**
 * A time-difference channel (the top flag bit, as in ValueFormatter.formatDeltaLabel) is better the
 * lower it is, so the coloured track turns its red/green ramp round for it.
 */
public static boolean isInverted(final int type) {
	return (type & 0x80000000) != 0;
}

public static boolean isBoundaryType(final int type) {
	// The top flag bit is ignored here, unlike in isSpecialType.
	switch (type & 0x7fff) {
		case 0x16:
		case 0x17:
			return true;
		default:
			return false;
	}
}

}
