package app.core;

import java.io.File;
import java.util.List;

/*
 ** Class DbnFileCheck
 ** Matches against '.DBN' files
 */
public final class DbnFileCheck extends FileImporter
{
    public DbnFileCheck(AppContext context, File file)
    {
        super(context, file);
    }
    
    //
    // Method:          createSink
    // Description:     Instantiate and return the decoder for the imported data
    // Arguments:       None
    // Return:          BaseDecoder
    //
    @Override
    protected final BaseDecoder createSink()
    {
        DecoderFactory decoderFactory = app.getDecoderFactory();
        return decoderFactory.create(100, 7, null);
    }
    
    //
    // Method:          createSettings
    // Description:     returns DeviceList of one item
    // Arguments:       None
    // Return:          DeviceList
    //
    @Override
    protected final DeviceList createSettings()
    {
        DeviceList deviceList = new DeviceList();
        DeviceInfo deviceInfo = new DeviceInfo(100, 502, 1, 0);
        deviceList.items.add(deviceInfo);
        return deviceList;
    }
    
    /*
     ** Method:          checkFiles
     ** Description:     classify the files by extension; every file other than the first '.DBN' file is added to output
     ** Arguments:       output list for the extra files, may be null
     ** Return:          presence of the '.DBN' file and of extra files
     */
    @Override
    public final FormatTask.Presence checkFiles(List<Downloadable> output)
    {
        FormatTask.Presence presence = FormatTask.Presence.NonePresent;
        boolean dbnPresent = false;
        
        // Entries are cast to Downloadable, so any other element type throws ClassCastException.
        for(Object obj : files)
        {
            Downloadable mediaFile = (Downloadable)obj;
            String ext = null;
            String url = mediaFile.getUrl();
            if(url != null)
            {
                // i > 0 means a name with no dot, or with only a leading dot, gets no extension.
                // For example, "log.dbn" gives "dbn".
                int i = url.lastIndexOf('.');
                if(i > 0)
                    ext = url.substring(i + 1);
            }
            
            // Files without an extension are ignored: they neither change presence nor go to
            // output.
            if(ext != null)
            {
                // Upper-casing makes the match case-insensitive, so "a.dbn" counts.
                String extMatch = ext.toUpperCase();
                if(extMatch.equals("DBN"))
                {
                    // The first match while nothing has been seen gives AllPresent; anything after
                    // that gives ExtraFilesPresent. For [a.dbn, b.txt] the result is
                    // ExtraFilesPresent with output [b.txt].
                    if(presence == FormatTask.Presence.NonePresent)
                        presence = FormatTask.Presence.AllPresent;
                    else
                        presence = FormatTask.Presence.ExtraFilesPresent;
                    
                    // The first DBN file is kept as the main file, and later ones go to output as
                    // extras.
                    if(dbnPresent)
                    {
                        if(output != null)
                            output.add(mediaFile);
                    } else
                        dbnPresent = true;
                } else
                {
                    presence = FormatTask.Presence.ExtraFilesPresent;
                    if(output != null)
                        output.add(mediaFile);
                }
            }
        }
        
        return presence;
    }
}
