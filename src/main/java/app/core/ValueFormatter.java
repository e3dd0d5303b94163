/*
 * Turns numbers, durations, sizes, times and labels into display strings, looking up localized
 * text in the FormatSettings2 table by category and id. Unit-bearing values go from formatValue,
 * formatValueWithPrecision or formatSignedValue through formatWithUnitIndex, which maps the unit
 * to a type, converts the value and reads the sign flag, and then into formatNumber. Decimal
 * formats come from a DecimalFormatCache. The four fixed formats built in the constructor serve
 * formatTime and formatSize. Subclasses supply date and time-of-day formatting.
 */
package app.core;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Value formatter based on localized string resources.
 */
public abstract class ValueFormatter
{
	/**
	 * Source of localized strings, looked up by a category number and an id, and of the unit
	 * table.
	 */
	protected final FormatSettings2 resources;
	public final DecimalFormatCache settings;
	public final DateFormat timeFormat;

	private final DecimalFormat integerFormat;
	private final DecimalFormat paddedFormat;
	private final DecimalFormat millisFormat;
	private final DecimalFormat fractionFormat;

	public ValueFormatter(FormatSettings2 resources)
	{
		this.resources = resources;

		settings = new DecimalFormatCache();
		// Milliseconds follow the cache's decimal separator; the US locale fixes the digit
		// characters.
		timeFormat = new SimpleDateFormat("HH:mm:ss" + settings.decimalSeparator + "SSS", Locale.US);

		// As formatTime uses them, the first argument sets the padded digit width (2 for minutes
		// and seconds, 3 for milliseconds) and the second sets the number of fraction digits.
		integerFormat = settings.getFormat(1, 0);
		paddedFormat = settings.getFormat(2, 0);
		millisFormat = settings.getFormat(3, 0);
		fractionFormat = settings.getFormat(1, 1);
	}

	/** Formats the value with default precision and returns a string. Includes the unit string if requested. */
	public final String formatValue(double value, int params, boolean includeUnit)
	{
		final int unit = UnitTable.getPrimaryUnit(params);
		return formatWithUnitIndex(value, unit, -1, includeUnit);
	}

	/** Formats the value with given precision and returns a string. Includes the unit string if requested. */
	public final String formatValueWithPrecision(double value, int params, int precision, boolean includeUnit)
	{
		final int unit = UnitTable.getPrimaryUnit(params);
		return formatWithUnitIndex(value, unit, precision, includeUnit);
	}

	/** Formats the value for given unit with default precision, returns a string. Includes the unit string. */
	public final String formatSignedValue(double value, int unit)
	{
		return formatWithUnitIndex(value, unit, -1, true);
	}

	/** Converts the value to the display unit and formats it. Includes the unit string if requested. */
	private String formatWithUnitIndex(double value, int unit, int precision, boolean includeUnit)
	{
		final int type = resources.unitTable.getUnitType(unit);
		value = UnitTable.toDisplayUnit(value, type);
		// The top bit of unit marks signed display, which makes formatNumber prefix positive
		// values with a plus sign.
		final boolean useSign = ((unit & 0x80000000) != 0);
		return formatNumber(value, unit, precision, type, includeUnit, useSign);
	}

	/** Formats the value and returns a string. Includes the unit string if requested. Uses given precision, default if precision is -1, optional if -2. */
	public final String formatNumber(double value, int unit, int precision, int type, boolean includeUnit, boolean useSign)
	{
		if (precision == -1)
			precision = UnitTable.getArgCount(unit, type);
		else if (precision == -2)
			precision = UnitTable.getOptionalArgCount(unit, type);

		// Zero and negative values get no plus sign; a negative value keeps the minus sign from
		// the formatter.
		final NumberFormat format = settings.getFormat(1, precision);
		if (useSign && value > 0)
			return includeUnit
				? "+" + format.format(value) + " " + getStringById(type)
				: "+" + format.format(value);
		else
			return includeUnit
				? format.format(value) + " " + getStringById(type)
				: format.format(value);
	}

	/**
	 * Formats given label and returns a string.
	 */
	public final String formatLabel(int label, int labelId)
	{
		// Looks up the label's own category-0 string first and hands it to the lookup for category
		// label and id labelId.
		final String fmt = getStringById(label);
		return resources.getString(label, labelId, fmt);
	}

	/**
	 * Returns the name of the unit type for a given unit.
	 */
	public final String getUnitName(int type)
	{
		type = resources.unitTable.getUnitType(type);
		return getStringById(type);
	}

	public final String getUnitNameFor(int params)
	{
		final int unit = UnitTable.getPrimaryUnit(params);
		final int type = resources.unitTable.getUnitType(unit);
		return getStringById(type);
	}

	public final String getStringById(int id)
	{
		return resources.getString(0, id, "");
	}

	public final String getStringById11(int id)
	{
		return resources.getString(11, id, "");
	}

	/**
	 * Returns a formatted label, suitable for displaying in UI.
	 * If the delta flag is set, the delta string is used, or "Δ " followed by the label if there is none.
	 * If not, just the label itself will be returned.
	 */
	public final String formatDeltaLabel(int params)
	{
		String str;
		// The low 15 bits hold the label id and the top bit is the delta flag. For example,
		// getStatusText's -2147483626 is 0x80000016, a delta label for id 22 with no suffix bits.
		final int label = params & 0x7fff;
		final boolean isDelta = (params & 0x80000000) != 0;
		if (isDelta)
		{
			str = resources.getString(12, label, "");
			if (str == null || str.length() == 0)
				str = String.format(Locale.US, "\u0394 %s", getStringById(label));
		}
		else
		{
			str = getStringById(label);
		}

		// Optional suffix: a number from bits 20-25 and a qualifier string from bits 15-19.
		final int sectorId = (params >> 20) & 0x3F;
		final int decId = (params >> 15) & 0x1F;

		if (sectorId != 0 || decId != 0)
		{
			// With sectorId 3 and decId 2, the result is the label, then the category-11 string
			// for 2, then 3.
			if (sectorId > 0 && decId != 0)
				str = String.format(Locale.US, "%s %s %d", str, getStringById11(decId), sectorId);
			else if (sectorId > 0)
				str = String.format(Locale.US, "%s %d", str, sectorId);
			else
				str = String.format(Locale.US, "%s %s" ,str, getStringById11(decId));
		}

		return str;
	}

	/**
	 * Returns a unit symbol for a given label.
	 */
	public final String getUnitSymbol(int label)
	{
		// Converts the label to its secondary unit before looking it up in category 2.
		label = UnitTable.getSecondaryUnit(label);
		return resources.getString(2, label, null);
	}

	public abstract String formatDate(Date date);

	public abstract String formatTimeOfDay(Date date);

	public final String formatSize(long bytes)
	{
		// Works in whole kilobytes, truncated. 10188 KB is about 9.95 MB and 1023488 KB is exactly
		// 999.5 MB, so the one-decimal form stops before reaching 10.0, and the integer form stops
		// before 1000. For example, 5,000,000 bytes is 4882 KB, formatted from 4882 / 1024 = 4.77
		// with one fraction digit.
		final long kb = bytes / 1024;
		if (kb < 1000L)
			return kb + " " + getStringById(27);
		if (kb < 10188L)
			return fractionFormat.format(kb / 1024.0) + " " + getStringById(28);
		if (kb < 1023488L)
			return integerFormat.format(kb / 1024.0) + " " + getStringById(28);
		return fractionFormat.format(kb / (1024.0 * 1024.0)) + " " + getStringById(29);
	}

	public final String formatDurationFull(double seconds)
	{
		// Rounds to whole seconds and drops leftover seconds once a minute is reached; e.g. 3725 s
		// gives 1 hour 2 minutes. Each unit word is looked up with the count as its id.
		final long isec = Math.round(seconds);
		if (isec < 60)
			return isec + " " + resources.getString(1, (int) isec, getStringById(1));
		final String hours;
		final long secs2;
		if (isec >= 3600)
		{
			final int iHours = (int) (isec / 3600);
			hours = iHours + " " + resources.getString(3, iHours, getStringById(3)) + " ";
			secs2 = isec % 3600;
		}
		else
		{
			hours = "";
			secs2 = isec;
		}
		final int iMinutes = (int) (secs2 / 60);
		return hours + iMinutes + " " + resources.getString(2, iMinutes, getStringById(2));
	}

	public final String formatDurationShort(double seconds)
	{
		final long isec = Math.round(seconds);
		if (isec < 60)
			return isec + " " + resources.getString(1, (int) isec, getStringById(1));
		if (isec >= 86400)
		{
			// Days round to the nearest whole day, e.g. 129600 s (1.5 days) gives 2, while hours
			// and minutes truncate.
			final int iDays = Math.round(isec / 86400.0f);
			return iDays + " " + resources.getString(4, iDays, getStringById(4));
		}
		if (isec >= 3600)
		{
			final int iHours = (int) (isec / 3600);
			return iHours + " " + resources.getString(3, iHours, getStringById(3));
		}
		final int iMinutes = (int) (isec / 60);
		return iMinutes + " " + resources.getString(2, iMinutes, getStringById(2));
	}

	public final String formatDurationPlain(double seconds)
	{
		final long isec = Math.round(seconds);
		if (isec < 60)
			return isec + " " + getStringById(1);
		final String hours;
		final long secs2;
		if (isec >= 3600)
		{
			final long iHours = isec / 3600;
			hours = iHours + " " + getStringById(3) + " ";
			secs2 = isec % 3600;
		}
		else
		{
			hours = "";
			secs2 = isec;
		}
		// Same split as formatDurationFull, but it uses the fixed unit strings and skips the
		// count-keyed lookups.
		return hours + secs2 / 60 + " " + getStringById(2);
	}

	public final String getAltUnitLabel(int unit)
	{
		return resources.getString(5, unit, "");
	}

	public final String getAltUnitLabel2(int unit)
	{
		return resources.getString(6, unit, "");
	}

	/**
	 * Formats given time with given number of fractional digits, optionally rounding, returns a string.
	 */
	public final String formatTime(double seconds, int fractionalDigits, boolean signed, boolean round, boolean useHours)
	{
		final StringBuilder builder = new StringBuilder();
		// mul is half a unit of the last shown digit: 500 ms for 0 digits, 50 for 1, 5 for 2, and
		// 0 for 3 or more. Adding it when round is set turns the later truncation into rounding.
		long mul = 500;
		for (int i = 0; i < fractionalDigits; i++)
			mul /= 10;
		// The sign comes from the rounded milliseconds, so -0.0004 s becomes 0 and gets a plus
		// sign when signed is set.
		long millis = Math.round(seconds * 1000);
		if (millis < 0)
		{
			builder.append('-');
			millis = -millis;
		}
		else if (signed)
		{
			builder.append('+');
		}
		if (round)
			millis += mul;

		final long hours = millis / (3600 * 1000);
		final long minutes;
		final long secs2;
		// For example, 3725.5 s with 1 digit and rounding gives millis 3725550, hours 1, minutes 2
		// and secs2 5550, so the output is 1:02:05.5.
		minutes = (millis % (3600 * 1000)) / (60 * 1000);
		secs2 = (millis % (60 * 1000));
		if (hours > 0)
		{
			builder.append(integerFormat.format(hours));
			builder.append(":");
		}

		final long seconds_;
		final long millis_;
		if (hours > 0)
		{
			builder.append(paddedFormat.format(minutes));
			builder.append(":");
			seconds_ = secs2 / 1000;
			millis_ = secs2 % 1000;
		}
		else if (minutes > 0 || useHours)
		{
			builder.append(integerFormat.format(minutes));
			builder.append(":");
			seconds_ = secs2 / 1000;
			millis_ = secs2 % 1000;
		}
		else
		{
			seconds_ = secs2 / 1000;
			millis_ = secs2 % 1000;
		}

		// Seconds are zero-padded whenever a minutes field is printed before them.
		if (hours > 0 || minutes > 0 || useHours)
			builder.append(paddedFormat.format(seconds_));
		else
			builder.append(integerFormat.format(seconds_));

		// Any fractionalDigits value other than 1 to 3 prints no fractional part.
		switch (fractionalDigits)
		{
			case 1:
			{
				builder.append(settings.decimalSeparator);
				builder.append(integerFormat.format(millis_ / 100));
				break;
			}
			case 2:
				builder.append(settings.decimalSeparator);
				builder.append(paddedFormat.format(millis_ / 10));
				break;
			case 3:
				builder.append(settings.decimalSeparator);
				builder.append(millisFormat.format(millis_));
				break;
		}
		return builder.toString();
	}

	public final String formatInteger(int rank, boolean formatRank)
	{
		// Integer.MAX_VALUE and negative ranks select special category-10 strings; a negative rank
		// is inserted by its magnitude into that string's format.
		if (rank == Integer.MAX_VALUE)
			return resources.getString(10, 314, "");
		if (rank < 0)
			return String.format(resources.getString(10, 315, ""), -rank);
		return String.format(formatRank ? "#%d" : "%d", rank);
	}

	/**
	 * Returns localized status text.
	 */
	public final String getStatusText(int status, int statusResource)
	{
		String str = "";
		// Statuses outside 1 to 5 give an empty string. Statuses 2 and 5 are delta labels for ids
		// 22 and 4. Status 3 picks its string by statusResource, with 2 and 3 special and any
		// other value using the default.
		switch (status)
		{
			case 1:
				str = resources.getString(10, 3106, "");
				break;
			case 2:
				str = formatDeltaLabel(-2147483626);
				break;
			case 3:
				switch (statusResource)
				{
					default:
						str = resources.getString(10, 3102, "");
						break;
					case 2:
						str = resources.getString(10, 3103, "");
						break;
					case 3:
						str = resources.getString(10, 3104, "");
						break;
				}
				break;
			case 4:
				str = resources.getString(10, 3105, "");
				break;
			case 5:
				str = formatDeltaLabel(-2147483644);
				break;
			default:
				break;
		}
		return str;
	}
}
