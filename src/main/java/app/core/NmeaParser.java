package app.core;

import java.io.File;
import java.util.List;

/**
 * Imports NMEA 0183 logs (text files of $G... sentences) as one GPS device. The sentences are
 * decoded by the decoder factory's NMEA parser (protocol key 3, as for a receiver), a parser of the native engine.
 */
public final class NmeaParser extends FileImporter
{
    public NmeaParser(AppContext context, File file)
    {
        super(context, file);
    }

    @Override
    protected final BaseDecoder createSink()
    {
        return app.getDecoderFactory().create(100, 3, null);
    }

    @Override
    protected final DeviceList createSettings()
    {
        DeviceList deviceList = new DeviceList();
        deviceList.items.add(new DeviceInfo(100, 502, 1, 0));
        return deviceList;
    }

    /**
     * Every .nmea, .txt or .log file is a log to import; any other file is an extra.
     */
    @Override
    public final FormatTask.Presence checkFiles(List<Downloadable> output)
    {
        FormatTask.Presence presence = FormatTask.Presence.NonePresent;
        for (Downloadable file : files)
        {
            String url = file.getUrl();
            int i = url == null ? -1 : url.lastIndexOf('.');
            String ext = i > 0 ? url.substring(i + 1).toUpperCase() : null;
            if (ext == null)
                continue;
            if (ext.equals("NMEA") || ext.equals("TXT") || ext.equals("LOG"))
            {
                if (presence == FormatTask.Presence.NonePresent)
                    presence = FormatTask.Presence.AllPresent;
            }
            else
            {
                presence = FormatTask.Presence.ExtraFilesPresent;
                if (output != null)
                    output.add(file);
            }
        }
        return presence;
    }
}
