/*
 * Turns app data such as pending requests, sessions, laps, status flags, vehicle info records and
 * exceptions into display text. Nearly every method looks up strings from resources by a table
 * number and an id, then joins or formats them with field values; subclasses must supply
 * getAppVersion. Several methods pick the first non-empty field of a record and fall back to table
 * text when none is set. Methods build on one another: getResponseMessage uses getRetryText,
 * getVehicleText uses getValueText, and getFlagsText joins its words through appendWord.
 */
package app.core;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public abstract class LocaleFormatter extends ValueFormatter
{
    public LocaleFormatter(FormatSettings2 resources)
    {
        super(resources);
    }

    /**
     * Supplied by subclasses; getAppVersionLabel places it after " v".
     */
    public abstract String getAppVersion();

    /**
     * The name of OBD protocol {@code protocol} (0 to 9, the ELM327 protocol numbers); the hidden
     * table is absent, so its number.
     */
    public final String getProtocolName(int protocol)
    {
        return String.valueOf(protocol);
    }

    public final String formatDateTime(Date value)
    {
        // A null date, or one whose time is Long.MAX_VALUE, gets a fixed placeholder text instead
        // of a formatted date and time.
        if (value == null || value.getTime() == Long.MAX_VALUE)
            return resources.getString(10, 14, "");
        return formatDate(value) + " " + formatTimeOfDay(value);
    }

    public final String getStatusText(int statusCode)
    {
        return resources.getString(4, statusCode, "");
    }

    public final String getLabel(int labelId)
    {
        return resources.getString(7, labelId, "");
    }

    public final String getModeName(int statusCode)
    {
        return resources.getString(8, statusCode, "");
    }

    public final String getErrorMessage(PendingRequest profile)
    {
        // The first non-empty source wins: model name, then name (only when storage is used),
        // then filename, then the type text.
        if (profile.modelName != null && !profile.modelName.isEmpty())
            return profile.modelName;
        if (profile.usesStorage() && profile.name != null && !profile.name.isEmpty())
            return profile.name;
        // && binds tighter than ||, so the filename is tried for type 404 with connectionType 4,
        // or for any custom model whatever its type.
        if (profile.type == 404 && profile.connectionType == 4 || profile.model.isCustom)
            if (profile.filename != null && !profile.filename.isEmpty())
                return profile.filename;
        // Same table and key as getModeName, so the last fallback equals the mode name for this
        // type.
        return resources.getString(8, profile.type, "");
    }

    public final String getRetryText(int lastRetry)
    {
        // Values 1 to 4 each map to one text; anything else, including 0, yields an empty string.
        switch (lastRetry)
        {
            case 1:
                return resources.getString(10, 2625, "");
            case 2:
                return resources.getString(10, 2626, "");
            case 3:
                return resources.getString(10, 2627, "");
            case 4:
                return resources.getString(10, 2628, "");
            default:
                return "";
        }
    }

    public final String getResponseMessage(PendingRequest profile, boolean quiet)
    {
        String text;
        switch (profile.type)
        {
            case 100:
                text = resources.getString(10, 2604, "");
                break;
            case 300:
                text = resources.getString(10, 2617, "");
                break;
            case 400:
                text = resources.getString(10, 2605, "");
                break;
            case 404:
                // For type 404 the text starts from getRetryText of connectionType, then gains one
                // word for each of protocol types 1 to 5 present, always in that numeric order.
                text = getRetryText(profile.connectionType);
                if (profile.protocolTypes.contains(1))
                    text += " " + resources.getString(10, 2629, "");
                if (profile.protocolTypes.contains(2))
                    text += " " + resources.getString(10, 2630, "");
                if (profile.protocolTypes.contains(3))
                    text += " " + resources.getString(10, 2631, "");
                if (profile.protocolTypes.contains(4))
                    text += " " + resources.getString(10, 2632, "");
                if (profile.protocolTypes.contains(5))
                    text += " " + resources.getString(10, 2633, "");
                // Type is already 404 here, so connectionType 3 alone enables the address suffix;
                // otherwise model.sendsStatus must be set.
                if (profile.type == 404 && profile.connectionType == 3 || profile.model.sendsStatus)
                {
                    if (profile.ipAddress != null && !profile.ipAddress.isEmpty())
                    {
                        if (profile.type == 404 && profile.connectionType == 3 || profile.model.needsKeepAlive)
                        {
                            if (profile.portNumber >= 0)
                            {
                                // Locale.US keeps the port digits in ASCII; the break leaves the
                                // switch so the plain address form below is not appended as well.
                                text += String.format(Locale.US, " (%s:%d)", profile.ipAddress, profile.portNumber);
                                break;
                            }
                        }
                        // Reached when the port is negative or the keep-alive condition fails,
                        // giving only the address in parentheses.
                        text += String.format(Locale.US, " (%s)", profile.ipAddress);
                    }
                }
                break;
            default:
                if (profile.modelName != null && !profile.modelName.isEmpty())
                {
                    text = profile.modelName;
                }
                else
                {
                    text = resources.getString(8, profile.type, "");
                }
                // Type cannot be 404 in this branch, so only the model flags decide whether the
                // address, and possibly the port, is added as in case 404.
                if (profile.type == 404 && profile.connectionType == 3 || profile.model.sendsStatus)
                {
                    if (profile.ipAddress != null && !profile.ipAddress.isEmpty())
                    {
                        if (profile.type == 404 && profile.connectionType == 3 || profile.model.needsKeepAlive)
                        {
                            if (profile.portNumber >= 0)
                            {
                                text += String.format(Locale.US, " (%s:%d)", profile.ipAddress, profile.portNumber);
                                break;
                            }
                        }
                        text += String.format(Locale.US, " (%s)", profile.ipAddress);
                    }
                }
                break;
        }
        // Unless quiet, listed device types get one more suffix, built from a template with the
        // number 5 filled in.
        if (!quiet && DeviceModel.isListed(profile.type))
            text += " " + String.format(resources.getString(10, 2601, ""), 5);
        return text;
    }

    /** A whole percentage, for example 50 gives "50%". */
    public final String formatPercent(int percent)
    {
        return percent + "%";
    }

    public final String getNumberText(int number)
    {
        // Unlike the other lookups, the number's own digits are passed as the last argument rather
        // than an empty string.
        return resources.getString(9, number, Integer.toString(number));
    }

    public final String getLocationText(Session3 session)
    {
        // The first non-empty of title, track name and first position address wins; after those
        // comes the creation time, and finally a fixed text.
        if (session.title != null && !session.title.isEmpty())
            return session.title;
        if (session.getTrackName() != null && !session.getTrackName().isEmpty())
            return session.getTrackName();
        if (session.firstPositionAddress != null && !session.firstPositionAddress.isEmpty())
            return session.firstPositionAddress;
        if (session.timeCreated != null)
            return formatDateTime(session.timeCreated);
        return resources.getString(10, 3, "");
    }

    public final String getRepeatText(Session2 session)
    {
        // Index 0 has its own text; any other index is filled into a template, for example 3 puts
        // 3 in the template's placeholder.
        if (session.index == 0)
            return resources.getString(10, 4, "");
        return String.format(resources.getString(10, 5, ""), Integer.valueOf(session.index));
    }

    public final String getHttpStatusGroupText(int statusCode)
    {
        int haveGroup;
        // Codes 100 to 102 map to 1 to 3, for example 101 gives 2; every other code, such as 404,
        // is reported as 1.
        if (statusCode >= 100 && statusCode <= 102)
            haveGroup = 1;
        else
            haveGroup = 0;
        if (haveGroup != 0)
            statusCode = statusCode - 100 + 1;
        else
            statusCode = 1;
        return resources.getString(10, 18, "") + " " + Integer.toString(statusCode);
    }

    public final String getOrdinalText(int ordinal)
    {
        // The ordinal is zero-based, so 0 is shown as 1; Integer.MAX_VALUE gets a separate text
        // with no number.
        if (ordinal != Integer.MAX_VALUE)
            return resources.getString(10, 20, "") + " " + Integer.toString(ordinal + 1);
        return resources.getString(10, 19, "");
    }

    public final String formatDateRange(Lap week)
    {
        double endTime;
        if (week.end != null)
        {
            endTime = week.getElapsedTime();
        }
        else
        {
            endTime = Double.NaN;
        }
        // Long.MAX_VALUE marks a range without an end
        if (endTime != Long.MAX_VALUE)
        {
            if (week.end != null)
            {
                endTime = week.getElapsedTime();
            }
            else
            {
                endTime = Double.NaN;
            }
            // week.order is shown as the start of the range and the elapsed time as its end,
            // formatted through the inherited formatInteger and formatTime.
            return String.format("%s - %s", new Object[]{formatInteger(week.order, true), formatTime(endTime, 2, false, true, true)});
        }
        return String.format("%s - *", new Object[]{formatInteger(week.order, true)});
    }

    public final String getTypeText(int measureType)
    {
        String type;
        // Only measure types 0, 1 and 2 have text; others give an empty string.
        switch (measureType)
        {
            case 0:
                type = resources.getString(10, 2521, "");
                break;
            case 1:
                type = resources.getString(10, 2809, "");
                break;
            case 2:
                type = resources.getString(10, 2810, "");
                break;
            default:
                type = "";
                break;
        }
        return type;
    }

    public final String getSessionTypeText(SessionType sessionType)
    {
        String name;
        // Eight session types have a name; any other constant gives an empty string, and a null
        // sessionType throws NullPointerException from the switch.
        switch (sessionType)
        {
            case SessionOverlaidVideo:
                name = resources.getString(10, 850, "");
                break;
            case SessionCsvVersion1:
                name = resources.getString(10, 851, "");
                break;
            case SessionCsvVersion2:
                name = resources.getString(10, 852, "");
                break;
            case SessionVbo:
                name = resources.getString(10, 853, "");
                break;
            case SessionNmea:
                name = resources.getString(10, 854, "");
                break;
            case SessionRcz:
                name = resources.getString(10, 855, "");
                break;
            case SessionOdsLapList:
                name = resources.getString(10, 856, "");
                break;
            case SessionSlkLapList:
                name = resources.getString(10, 857, "");
                break;
            default:
                name = "";
                break;
        }
        return name;
    }

    public final String formatPeriod(long value)
    {
        // Zero gets its own text, which also keeps the division below from dividing by zero.
        if (value == 0L)
            return resources.getString(10, 804, "");
        // Integer division of 1000 by value, for example 250 gives 4 and 3 gives 333, followed by
        // the symbol from getUnitSymbol(26).
        return String.format(Locale.US, "%d %s", 1000L / value, getUnitSymbol(26));
    }

    public final String getFlagsText(StatusFlags flags)
    {
        // Example: primary 1, secondary 2 and stateFlag set give text 205, then texts 208 and 209
        // lowercased, all separated by spaces.
        String report = "";
        if (flags.primaryState == 1)
            report = appendWord(report, resources.getString(10, 205, ""));
        else if (flags.primaryState == 2)
            report = appendWord(report, resources.getString(10, 206, ""));
        if (flags.secondaryState == 1)
            report = appendWord(report, resources.getString(10, 207, ""));
        else if (flags.secondaryState == 2)
            report = appendWord(report, resources.getString(10, 208, ""));
        // The combined word needs both states non-zero; state values other than 1 or 2 add no word
        // of their own but still count here.
        if (flags.primaryState != 0 && flags.secondaryState != 0)
            if (flags.stateFlag)
                report = appendWord(report, resources.getString(10, 209, ""));
            else
                report = appendWord(report, resources.getString(10, 210, ""));
        return report;
    }

    public final String getVehicleText(ChannelRegistry channelRegistry)
    {
        // Records 5, 1, 2 and 3 are joined in that order with single spaces, skipping any that are
        // missing.
        InfoRecord country = channelRegistry.infoById.get(5);
        InfoRecord make = channelRegistry.infoById.get(1);
        InfoRecord model = channelRegistry.infoById.get(2);
        InfoRecord year = channelRegistry.infoById.get(3);
        StringBuilder text = new StringBuilder();
        if (country != null)
            text.append(getValueText(country));
        if (make != null)
        {
            if (text.length() > 0)
                text.append(' ');
            text.append(getValueText(make));
        }
        if (model != null)
        {
            if (text.length() > 0)
                text.append(' ');
            text.append(getValueText(model));
        }
        if (year != null)
        {
            if (text.length() > 0)
                text.append(' ');
            text.append(getValueText(year));
        }
        if (text.length() == 0)
            text.append(getValueText(channelRegistry.infoById.get(Integer.valueOf(8))));
        return text.toString();
    }

    private static String appendWord(String text, String word)
    {
        // Only words after the first are lowercased and prefixed with a space, so the report reads
        // as one phrase keeping the first word's own case.
        if (text.length() != 0)
            text += " " + word.toLowerCase();
        else
            text = word;
        return text;
    }

    public String describeThrowable(Throwable e, String fallback)
    {
        String description;
        // A 403 uses the caller's fallback when one is given, other HTTP status codes are filled
        // into a template, connection and unknown-host failures share one text, and any other
        // throwable fills a template with the same text that heads getAppVersionLabel.
        if (e instanceof HttpError)
        {
            int errorCode = ((HttpError) e).statusCode;
            if (errorCode == 403)
                description = fallback == null ? resources.getString(10, 2405, "") : fallback;
            else
                description = String.format(resources.getString(10, 2402, ""), errorCode);
        }
        else if (e instanceof ConnectException || e instanceof UnknownHostException)
            description = resources.getString(10, 2403, "");
        else
            description = String.format(resources.getString(10, 2404, ""), new Object[]{resources.getString(10, 0, "")});
        return description;
    }

    public final String getAppVersionLabel()
    {
        return resources.getString(10, 0, "") + " v" + getAppVersion();
    }

    /**
     * Double-brace initialisation: an anonymous HashMap subclass puts these five keys once when
     * the class loads; lookups are case-sensitive.
     */
    private static HashMap<String, Integer> vehicleTypeIds = new HashMap<String, Integer>()
    {
        {
            put("car", 3425);
            put("motorcycle", 3426);
            put("boat", 3427);
            put("kart", 3428);
            put("other", 3429);
        }
    };

    public final String getValueText(InfoRecord car)
    {
        if (car == null)
            return "";
        switch (car.infoId)
        {
            case 8:
                // vehicle type: known names map to their text ids
                Integer id = vehicleTypeIds.get(car.mValue != null ? car.mValue : "");
                if (id != null)
                    return resources.getString(10, id.intValue(), "");
                return resources.getString(10, 3429, "");
            default:
                String result;
                if (car.mValue != null)
                    result = car.mValue;
                else
                    result = "";
                // For every other record the raw value, or an empty string, is followed by a space
                // and the unit name when getUnitId returns a non-zero id.
                int unitTypeId = InfoRecord.getUnitId(car.infoId);
                if (unitTypeId != 0)
                    result += " " + getUnitName(unitTypeId);
                return result;
        }
    }
}
