package app.core;

public class ProgramItem {
    public String    cameraUid             = null;
    public int       videoChannelId        = 0;
    public long      fileSize              = 0;
    public long      duration              = 0;
    public long      targetFileSize        = 0;
    /**
     * Long.MAX_VALUE marks an unknown timestamp. getElapsedSeconds and the deserializer test for
     * exactly this value.
     */
    public long      startTimestamp        = Long.MAX_VALUE;
    public long      cameraStartTimestamp  = Long.MAX_VALUE;
    private long     createdTimestamp      = Long.MAX_VALUE;
    int              rotation              = 0;
    public boolean   isLinked              = true;
    public boolean   isFlipped             = false;
    public boolean   needsResolving        = false;

    public Session2  session;
    public String    cameraFolder;
    public String    filename;
    public long      systemStartTimestamp;
    public String    previousChapterFilename;
    // Garmin UUID
    public String    garminUuid;

    public ProgramItem() {
    }

    /**
     * Copies the event's fields, so source must not be null. duration, targetFileSize and
     * isFlipped are not taken from it and keep 0, 0 and false.
     */
    public ProgramItem(Session2 session,
                       MessageEvent source,
                       boolean isLinked) {
        this();

        this.session                = session;
        this.cameraUid              = source.cameraUid;
        this.videoChannelId         = source.videoChannelId;
        this.cameraFolder           = source.cameraFolder;
        this.filename               = source.filename;
        this.needsResolving         = source.needsResolving;
        this.fileSize               = source.fileSize;
        this.createdTimestamp       = source.createdTimestamp;
        this.startTimestamp         = source.startTimestamp;
        this.cameraStartTimestamp   = source.cameraStartTimestamp;
        this.systemStartTimestamp   = source.systemStartTimestamp;
        this.rotation               = source.rotation;
        this.previousChapterFilename= source.previousChapterFilename;
        this.isLinked               = isLinked;
        this.garminUuid             = source.garminUuid;
    }

    // Unlinked records use the creation time when known, otherwise the start time
    public final double getElapsedSeconds() {
        // session must be set first, because records built by the deserializer leave it null.
        return this.session.getRelativeSeconds((!this.isLinked) && this.createdTimestamp != Long.MAX_VALUE
                                               ? this.createdTimestamp
                                               : this.startTimestamp);
    }

    /**
     * Writes every field except session. Each key must match the one the deserializer reads.
     */
    public static final class Serializer extends app.core.Serializer {
        @Override
        public final void serialize(Object value, ValueWriter out) {
            ProgramItem self = (ProgramItem) value;

            out.beginObject();

                out.writeStringField ("cameraUid",                self.cameraUid);
                out.writeIntField    ("videoChannelId",           self.videoChannelId);
                out.writeStringField ("cameraFolder",             self.cameraFolder);
                out.writeStringField ("filename",                 self.filename);
                out.writeBooleanField("needsResolving",           self.needsResolving);
                out.writeLongField   ("createdTimestamp",         self.createdTimestamp);
                out.writeLongField   ("startTimestamp",           self.startTimestamp);
                out.writeLongField   ("cameraStartTimestamp",     self.cameraStartTimestamp);
                out.writeLongField   ("systemStartTimestamp",     self.systemStartTimestamp);
                out.writeIntField    ("rotation",                 self.rotation);
                out.writeBooleanField("isFlipped",                self.isFlipped);
                out.writeLongField   ("fileSize",                 self.fileSize);
                out.writeLongField   ("duration",                 self.duration);
                out.writeLongField   ("targetFileSize",           self.targetFileSize);
                out.writeBooleanField("isLinked",                 self.isLinked);
                out.writeStringField ("previousChapterFilename",  self.previousChapterFilename);
                out.writeStringField ("garminUuid",               self.garminUuid);

            out.endObject();
        }
    }

    public static final class Deserializer extends app.core.Deserializer {
        @Override
        public final Object deserialize(ValueReader in) {
            // Starts from the field initial values, and the createdTimestamp default below reads
            // one of them.
            ProgramItem self = new ProgramItem();

            self.cameraUid                = in.getStringOr ("cameraUid",                null);
            self.videoChannelId           = in.getIntOr    ("videoChannelId",           0);
            self.cameraFolder             = in.getStringOr ("cameraFolder",             null);
            self.filename                 = in.getStringOr ("filename",                 null);
            self.needsResolving           = in.getBooleanOr("needsResolving",           false);
            // This is read before startTimestamp, so a missing value falls back to the initial
            // Long.MAX_VALUE, meaning unknown.
            self.createdTimestamp         = in.getLongOr   ("createdTimestamp",         self.startTimestamp);
            self.startTimestamp           = in.getLongOr   ("startTimestamp",           Long.MAX_VALUE);
            self.cameraStartTimestamp     = in.getLongOr   ("cameraStartTimestamp",     Long.MAX_VALUE);
            // A missing value becomes Long.MAX_VALUE here, while the no-argument constructor
            // leaves this field at 0.
            self.systemStartTimestamp     = in.getLongOr   ("systemStartTimestamp",     Long.MAX_VALUE);
            self.rotation                 = in.getIntOr    ("rotation",                 0);
            self.isFlipped                = in.getBooleanOr("isFlipped",                false);
            self.fileSize                 = in.getLongOr   ("fileSize",                 0L);
            self.duration                 = in.getLongOr   ("duration",                 0L);
            self.targetFileSize           = in.getLongOr   ("targetFileSize",           0L);
            // A missing flag reads as linked, the same as the field default.
            self.isLinked                 = in.getBooleanOr("isLinked",                 true);
            self.previousChapterFilename  = in.getStringOr ("previousChapterFilename",  null);
            self.garminUuid               = in.getStringOr ("garminUuid",               null);

            // Drop the previous chapter reference once a start timestamp is known
            if (self.startTimestamp != Long.MAX_VALUE)
                self.previousChapterFilename = null;

            return self;
        }
    }
}
