package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valrinia.pro.R;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Localized date formatter for Android.
 */
public final class LocaleDateFormatter extends LocaleFormatter {
	/**
	 * System context.
	 */
	private final Context context;

	/**
	 * Localized time formatter.
	 */
	private final DateFormat timeFormat3;

	/**
	 * Localized date formatter.
	 */
	private final DateFormat dateFormat;

	/**
	 * Value read from the package info of this application, or "unknown" if the package is not found.
	 */
	private String packageLabel;

	/**
	 * Constructs a formatter object.
	 *
	 * @param context The context to use.
	 * @param settings The format settings to use.
	 */
	public LocaleDateFormatter(final Context context, final FormatSettings2 settings) {
		super(settings);

		this.context = context;

		timeFormat3 = android.text.format.DateFormat.getTimeFormat(context);
		dateFormat = android.text.format.DateFormat.getDateFormat(context);

		try {
			// The package info is read through reflection
			final Object packageManager;
			try {
				packageManager = Class.forName(decodeString((byte)66, new char[]{}, 23).intern()).
					getMethod(decodeString((byte)67, new char[]{}, 17).intern()).
					invoke(context);
			} catch (final Throwable throwable) {
				final Throwable cause = throwable.getCause();
				if (cause != null)
					throw cause;
				throw throwable;
			}

			final String packageName = context.getPackageName();
			final Object packageInfo;
			try {
				packageInfo = Class.forName(decodeString((byte)1, new char[]{}, 33).intern()).
					getMethod(decodeString((byte)74, new char[]{}, 14).intern(), String.class, int.class).
					invoke(packageManager, packageName, 0);
			} catch (final Throwable throwable) {
				final Throwable cause = throwable.getCause();
				if (cause != null)
					throw cause;
				throw throwable;
			}

			packageLabel = (String)Class.forName(decodeString((byte)29, new char[]{}, 30).intern()).
				getField(decodeString((byte)32, new char[]{}, 11).intern()).
				get(packageInfo);
		} catch (final PackageManager.NameNotFoundException | ArrayIndexOutOfBoundsException ignore) {
			// The decoder's tables are empty in this source, so its lookups fail as a missing
			// package does.
			packageLabel = "unknown";
		} catch (final Throwable throwable) {
			throw rethrow(throwable);
		}

	}

	@Override
	public final String formatDate(final Date date) {
		return dateFormat.format(date);
	}

	@Override
	public final String formatTimeOfDay(final Date time) {
		return timeFormat3.format(time);
	}

	@Override
	public final String getAppVersion() {
		return packageLabel;
	}

	/**
	 * Formats a throwable.
	 *
	 * @param throwable The throwable to format.
	 * @param defaultMessage Message returned for service errors and passed on otherwise.
	 * @return A string representation of the object.
	 */
	@Override
	public final String describeThrowable(
		final Throwable throwable,
		final String defaultMessage) {
		final String message;

		if (throwable instanceof ServiceException)
			message = defaultMessage;
		else if (throwable instanceof IOException &&
			"NetworkError".equals(throwable.getMessage()))
			message = context.
				getString(R.string.error_network);
		else message = super.

			describeThrowable(
				throwable,
				defaultMessage);

		return message;
	}

	/**
	 * Decodes an obfuscated string. Pairs of equal symbols are shifted by the key sum,
	 * other pairs are substituted through the character table.
	 *
	 * @param keySum value subtracted from symbols that are only shifted
	 * @param symbols the encoded symbols
	 * @param totalSymbols the length of the decoded string
	 * @return the decoded string
	 */
	private static String decodeString(final byte keySum, final char[] symbols, int totalSymbols) {
		final char[] encodedBytes = CHAR_TABLE;
		final char keyValue = XOR_KEY;
		final char decodedBytes[] = new char[totalSymbols];

		if ((totalSymbols % 2) != 0) {
			// An odd trailing symbol is only shifted by the key sum
			totalSymbols--;
			decodedBytes[totalSymbols] = (char)(symbols[totalSymbols] - keySum);
		}

		if (totalSymbols > 1) {
			for (int iterationCount = 0; iterationCount < totalSymbols; iterationCount += 2) {
				final char left = symbols[iterationCount];
				final char right = symbols[iterationCount + 1];

				if (left == right) {
					decodedBytes[iterationCount] = (char)(left - keySum);
					decodedBytes[iterationCount + 1] = (char)(right - keySum);
				} else {
					final int quotientLeft = CipherMath.divide(left, keyValue);
					final int remainderLeft = CipherMath.remainder(left, keyValue);
					final int quotientRight =
							CipherMath.divide(right, keyValue);
					final int remainderRight =
							CipherMath.remainder(right, keyValue);
					if (remainderLeft == remainderRight) {
						final int quotientSymbolLeft =
								CipherMath.previousIndex(quotientLeft, keyValue);
						final int quotientSymbolRight =
								CipherMath.previousIndex(quotientRight, keyValue);
						final int newFirstSymbol =
								CipherMath.multiplyAdd(quotientSymbolLeft, remainderLeft, keyValue);
						final int newSecondSymbol =
								CipherMath.multiplyAdd(quotientSymbolRight, remainderRight, keyValue);
						decodedBytes[iterationCount] = encodedBytes[newFirstSymbol];
						decodedBytes[iterationCount + 1] = encodedBytes[newSecondSymbol];
					} else if (quotientLeft == quotientRight) {
						final int remainderSymbolLeft =
								CipherMath.previousIndex(remainderLeft, keyValue);
						final int remainderSymbolRight =
								CipherMath.previousIndex(remainderRight, keyValue);
						final int newFirstSymbol = CipherMath.multiplyAdd(quotientLeft,
								remainderSymbolLeft, keyValue);
						final int newSecondSymbol = CipherMath.multiplyAdd(quotientRight,
								remainderSymbolRight, keyValue);
						decodedBytes[iterationCount] = encodedBytes[newFirstSymbol];
						decodedBytes[iterationCount + 1] = encodedBytes[newSecondSymbol];
					} else {
						final int newFirstSymbol =
								CipherMath.multiplyAdd(quotientLeft, remainderRight, keyValue);
						final int newSecondSymbol =
								CipherMath.multiplyAdd(quotientRight, remainderLeft, keyValue);
						decodedBytes[iterationCount] = encodedBytes[newFirstSymbol];
						decodedBytes[iterationCount + 1] = encodedBytes[newSecondSymbol];
					}
				}
			}
		}

		return new String(decodedBytes);
	}

	/** Rethrows any throwable without declaring it. */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
		throw (T)throwable;
	}

	/**
	 * Decryption key.
	 */
	private static char XOR_KEY = 5;

	/**
	 * Decryption character table.
	 */
	private static char[] CHAR_TABLE = {};
}
