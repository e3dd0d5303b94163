/*
 * Holds one export job: its settings (format, base name, time scope, video quality, channel ids,
 * fades), its progress (result, started flag, part number, date) and its output file. Instances
 * come only from the factories: create for a new export, forBackup, fromFile and fromSessionFile
 * for existing files, and copyWithScopeStart to split a job into parts. SessionSerializer and
 * SessionDeserializer persist the same fields. Every instance method is synchronized on the
 * instance. isReadyToStart is true only while the result is Pending and markStarted has not been
 * called; setResult or resetWithResult then records the outcome.
 */
package app.core;

import java.io.File;
import java.util.Date;

public class RecordingSession2 {
  /**
   * Private, so instances are made only by the factories and the deserializer. A part number of 0
   * means the session is unsplit, and getPartBaseName then adds no suffix.
   */
  private RecordingSession2() {
    result = ExportBase.ExportStatus.Pending;
    format = SessionType.None;
    videoFormat = VideoFormat.None;
    started = false;
    partNumber = 0;
    // Field initializers have already run, so these lines reset the same defaults. The scope
    // fields start at Long.MAX_VALUE, which marks an open scope.
    scopeStartTimestamp = Long.MAX_VALUE;
    scopeEndTimestamp = Long.MAX_VALUE;
    scopeFragmentId = Integer.MAX_VALUE;
    date = new Date();
  }

  /**
   * Sets only format and base name, leaving sessionId null, the scope open and both fades false.
   */
  public static RecordingSession2 forBackup(String baseName) {
    RecordingSession2 recordingSession = new RecordingSession2();
    recordingSession.result = ExportBase.ExportStatus.Pending;
    recordingSession.format = SessionType.BackupRcz;
    recordingSession.baseName = baseName;
    return recordingSession;
  }

  /**
   * New exports start Pending with fades on both ends.
   */
  public static RecordingSession2 create(String sessionId, boolean example, SessionType format,
      String baseName, int scopeFragmentId, long scopeStartTimestamp, long scopeEndTimestamp,
      long updateInterval, int videoQualityInt, boolean useHardware, int gaugeClusterId,
      int primaryVideoChannelId, int secondaryVideoChannelId) {
    RecordingSession2 recordingSession = new RecordingSession2();
    recordingSession.result = ExportBase.ExportStatus.Pending;
    recordingSession.sessionId = sessionId;
    recordingSession.example = example;
    recordingSession.format = format;
    recordingSession.baseName = baseName;
    recordingSession.scopeFragmentId = scopeFragmentId;
    recordingSession.scopeStartTimestamp = scopeStartTimestamp;
    recordingSession.scopeEndTimestamp = scopeEndTimestamp;
    recordingSession.updateInterval = updateInterval;
    recordingSession.videoQualityInt = videoQualityInt;
    recordingSession.useHardware = useHardware;
    recordingSession.gaugeClusterId = gaugeClusterId;
    recordingSession.primaryVideoChannelId = primaryVideoChannelId;
    recordingSession.secondaryVideoChannelId = secondaryVideoChannelId;
    recordingSession.fadeIn = true;
    recordingSession.fadeOut = true;
    return recordingSession;
  }

  /**
   * The keys written here must match the ones SessionDeserializer reads; note "isExample" and
   * "isStarted" differ from the field names. The file field is not written, so a restored session
   * has no file and getFileSize returns 0 for it.
   */
  private synchronized void serialize(ValueWriter valueWriter) {
    valueWriter.beginObject();
    valueWriter.writeStringField("sessionId", sessionId);
    valueWriter.writeBooleanField("isExample", example);
    valueWriter.writeEnum("format", format);
    valueWriter.writeEnum("videoFormat", videoFormat);
    valueWriter.writeStringField("baseName", baseName);
    valueWriter.writeIntField("scopeFragmentId", scopeFragmentId);
    valueWriter.writeLongField("scopeStartTimestamp", scopeStartTimestamp);
    valueWriter.writeLongField("scopeEndTimestamp", scopeEndTimestamp);
    valueWriter.writeBooleanField("useHardware", useHardware);
    valueWriter.writeIntField("videoQualityInt", videoQualityInt);
    valueWriter.writeLongField("updateInterval", updateInterval);
    valueWriter.writeIntField("partNumber", partNumber);
    valueWriter.writeEnum("result", result);
    valueWriter.writeBooleanField("isStarted", started);
    valueWriter.writeStringField("destinationStorageId", destinationStorageId);
    valueWriter.writeDateField("date", date);
    valueWriter.writeIntField("gaugeClusterId", gaugeClusterId);
    valueWriter.writeIntField("primaryVideoChannelId", primaryVideoChannelId);
    valueWriter.writeIntField("secondaryVideoChannelId", secondaryVideoChannelId);
    valueWriter.writeBooleanField("fadeIn", fadeIn);
    valueWriter.writeBooleanField("fadeOut", fadeOut);
    valueWriter.endObject();
  }

  /**
   * Builds the next part of a split. The copy gets the new start, a Pending result, a fresh date,
   * no fade-in and this session's fade-out. The copy's video format is None and its destination
   * storage id and file are unset. This session is also changed: an unsplit one becomes part 1.
   * For example, from part 0 the names go "trip" to "trip_part1" and "trip_part2"; from part 3 the
   * copy is part 4.
   */
  public final synchronized RecordingSession2 copyWithScopeStart(long scopeStartTimestamp) {
    RecordingSession2 recordingSession = new RecordingSession2();
    recordingSession.result = ExportBase.ExportStatus.Pending;
    recordingSession.sessionId = sessionId;
    recordingSession.example = example;
    recordingSession.format = format;
    recordingSession.baseName = baseName;
    recordingSession.scopeFragmentId = scopeFragmentId;
    recordingSession.scopeStartTimestamp = scopeStartTimestamp;
    recordingSession.scopeEndTimestamp = scopeEndTimestamp;
    recordingSession.updateInterval = updateInterval;
    recordingSession.videoQualityInt = videoQualityInt;
    recordingSession.useHardware = useHardware;
    recordingSession.gaugeClusterId = gaugeClusterId;
    recordingSession.primaryVideoChannelId = primaryVideoChannelId;
    recordingSession.secondaryVideoChannelId = secondaryVideoChannelId;
    // The first split turns this session into part 1 and the copy into the next part
    if (partNumber == 0) {
      partNumber = 1;
    }
    recordingSession.partNumber = partNumber + 1;
    recordingSession.fadeIn = false;
    recordingSession.fadeOut = fadeOut;
    return recordingSession;
  }

  public final synchronized Date getDate() {
    return date;
  }

  public final synchronized long getUpdateInterval() {
    return updateInterval;
  }

  public final synchronized int getVideoQuality() {
    return videoQualityInt;
  }

  public final synchronized String getSessionId() {
    return sessionId;
  }

  public final synchronized boolean isExample() {
    return example;
  }

  /**
   * The raw difference of the bounds. When either bound still holds the Long.MAX_VALUE marker this
   * is not a real duration; with both open it is 0.
   */
  public final synchronized long getDuration() {
    return scopeEndTimestamp - scopeStartTimestamp;
  }

  /**
   * Uses the real output file's name only when the result is Ok or OkSplit and a file is set.
   * Otherwise it builds the name from the part base name plus the extension for the format and
   * video format.
   */
  public final synchronized String getFileName() {
    String str;
    if (hasOutputFile() && file != null) {
      str = file.getName();
    } else {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(getPartBaseName());
      stringBuilder.append(FileTypeHelper.getFileExtension(format, videoFormat));
      str = stringBuilder.toString();
    }
    return str;
  }

  /**
   * For example, base "trip" with part 2 gives "trip_part2"; part 0 gives "trip".
   */
  public final synchronized String getPartBaseName() {
    String baseName = this.baseName;
    if (partNumber != 0) {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append(baseName);
      stringBuilder.append("_part");
      stringBuilder.append(partNumber);
      baseName = stringBuilder.toString();
    }
    return baseName;
  }

  public final synchronized SessionType getFormat() {
    return format;
  }

  public final synchronized long getScopeStartTimestamp() {
    return scopeStartTimestamp;
  }

  /**
   * Uses the stored fragment id unless three things hold: the format is not SessionRcz,
   * limitToDuration is set, and the id is still the Integer.MAX_VALUE open marker. In that case it
   * takes the session index of the feed's first finished track. The feed is only read in that
   * branch.
   */
  public final synchronized int getFragmentId(RecordingSession feed, boolean limitToDuration) {
    int scopeFragmentId;
    if (getFormat() != SessionType.SessionRcz && limitToDuration
        && this.scopeFragmentId == Integer.MAX_VALUE) {
      TrackSession trackSession;
      if (feed.finishedTracks.size() > 0) {
        trackSession = feed.finishedTracks.get(0);
      } else {
        // An empty feed falls back to the current track.
        trackSession = feed.current;
      }
      scopeFragmentId = trackSession.session.index;
    } else {
      scopeFragmentId = this.scopeFragmentId;
    }
    return scopeFragmentId;
  }

  // End of the scope, limited to the data available in the scope's fragment
  public final synchronized long getEffectiveEnd(RecordingSession feed, long latency, boolean limitToDuration) {
    if (getFormat() != SessionType.SessionRcz && limitToDuration) {
      int scopeFragmentId = getFragmentId(feed, true);
      TrackSession trackSession = feed.trackByIndex.get(scopeFragmentId, null);
      if (trackSession != null) {
        long scopeStartTimestamp = this.scopeStartTimestamp;
        long scopeEndTimestamp = this.scopeEndTimestamp;
        long effectiveStart;
        // Long.MAX_VALUE means an open start, which uses the track session's timestamp at index 1.
        if (scopeStartTimestamp == Long.MAX_VALUE) {
          effectiveStart = trackSession.getStartTime();
        } else {
          effectiveStart = scopeStartTimestamp;
        }
        // The latency caps the length counted from the start. With start 1000, latency 500 and end
        // 1200 the result is min(1500, 1200) = 1200. With an open end and a latest track timestamp
        // of 1800 it is min(1500, 1800) = 1500.
        return Math.min(effectiveStart + latency, scopeEndTimestamp == Long.MAX_VALUE
            ? trackSession.getLatestTimestamp() : scopeEndTimestamp);
      }
    }
    // Also reached when the fragment has no track session, giving the raw end unchanged.
    return scopeEndTimestamp;
  }

  public final synchronized boolean isDone() {
    return result != ExportBase.ExportStatus.Pending;
  }

  /**
   * OkSplit counts as having output, the same as Ok.
   */
  public final synchronized boolean hasOutputFile() {
    return result == ExportBase.ExportStatus.Ok || result == ExportBase.ExportStatus.OkSplit;
  }

  public final synchronized boolean isStarted() {
    return started;
  }

  public final synchronized void markStarted() {
    started = true;
  }

  public final synchronized boolean isUseHardware() {
    return useHardware;
  }

  public final synchronized int getGaugeClusterId() {
    return gaugeClusterId;
  }

  public final synchronized int getPrimaryVideoChannelId() {
    return primaryVideoChannelId;
  }

  public final synchronized int getSecondaryVideoChannelId() {
    return secondaryVideoChannelId;
  }

  /**
   * Clears the started flag as well as recording the result, unlike setResult; a Pending result
   * makes the session ready to start again.
   */
  public final synchronized void resetWithResult(ExportBase.ExportStatus result) {
    started = false;
    this.result = result;
    date = new Date();
  }

  /**
   * A zero denominator yields 0 instead of dividing, so ratio(3, 0) is 0.0.
   */
  private static synchronized double ratio(int n, int i) {
    if (i == 0) {
      return 0.0D;
    }
    return (double) n / i;
  }

  /**
   * Rounds to the nearest whole percent: 1 of 3 gives 33 and 2 of 3 gives 67. Being static and
   * synchronized, it locks on the class, not on an instance.
   */
  public static synchronized int percent(int n, int i) {
    return (int) Math.round(ratio(n, i) * 100.0D);
  }

  public final synchronized ExportBase.ExportStatus getResult() {
    return result;
  }

  public final synchronized long getFileSize() {
    long j;
    if (file == null) {
      j = 0L;
    } else {
      j = file.length();
    }
    return j;
  }

  // Extrapolates the final file size from the progress; 0 while the estimate would be unreliable
  public final synchronized long estimateFullSize(int i, int i2) {
    double d = ratio(i, i2);
    long j = getFileSize();
    // Returns 0 when progress is under 0.1%, when the file is under 500,000 bytes, or when
    // progress is under 5% and the file is under 10,000,000 bytes. Otherwise it divides the size
    // by the progress ratio. A 2,000,000-byte file at 25% gives 8,000,000, while 5,000,000 bytes
    // at 4% gives 0.
    return (d < 0.001D || j < 500000L || (d < 0.05D && j < 10000000L)) ? 0L : Math.round(j / d);
  }

  public final synchronized boolean isReadyToStart() {
    return !(isDone() || started);
  }

  /**
   * Leaves the started flag as it is and only stamps the date.
   */
  public final synchronized void setResult(ExportBase.ExportStatus result) {
    this.result = result;
    date = new Date();
  }

  public final synchronized void setFile(File file) {
    this.file = file;
  }

  public final synchronized File getFile() {
    return file;
  }

  public final synchronized void setDestinationStorageId(String destinationStorageId) {
    this.destinationStorageId = destinationStorageId;
  }

  public final synchronized String getDestinationStorageId() {
    return destinationStorageId;
  }

  public final synchronized boolean isFadeIn() {
    return fadeIn;
  }

  public final synchronized boolean isFadeOut() {
    return fadeOut;
  }

  public final synchronized VideoFormat getVideoFormat() {
    return videoFormat;
  }

  public final synchronized void setVideoFormat(VideoFormat videoFormat) {
    this.videoFormat = videoFormat;
  }

  /**
   * Format, video format and base name are all derived from the file name. The Ok result makes
   * hasOutputFile true, so getFileName returns the file's own name. The date comes from the file's
   * last-modified time.
   */
  public static RecordingSession2 fromFile(File file) {
    RecordingSession2 recordingSession = new RecordingSession2();
    recordingSession.format = FileTypeHelper.getSessionType(file.getName());
    recordingSession.videoFormat = FileTypeHelper.getVideoFormat(file.getName());
    recordingSession.baseName = FileTypeHelper.getBaseName(file.getName());
    recordingSession.file = file;
    recordingSession.result = ExportBase.ExportStatus.Ok;
    recordingSession.date = new Date(file.lastModified());
    return recordingSession;
  }

  /**
   * The format is fixed to SessionRcz and the video format to None whatever the name says; only
   * the base name comes from the file name.
   */
  public static RecordingSession2 fromSessionFile(File file) {
    RecordingSession2 recordingSession = new RecordingSession2();
    recordingSession.format = SessionType.SessionRcz;
    recordingSession.baseName = FileTypeHelper.getBaseName(file.getName());
    recordingSession.videoFormat = VideoFormat.None;
    recordingSession.file = file;
    recordingSession.result = ExportBase.ExportStatus.Ok;
    recordingSession.date = new Date(file.lastModified());
    return recordingSession;
  }

  private String sessionId;
  private boolean example;
  SessionType format;
  VideoFormat videoFormat;
  private String baseName;
  /**
   * Integer.MAX_VALUE marks an unset fragment, and getFragmentId then resolves one from the feed.
   */
  private int scopeFragmentId;
  private long scopeStartTimestamp;
  private long scopeEndTimestamp;
  private boolean useHardware;
  private int videoQualityInt;
  private long updateInterval;
  /**
   * 0 means unsplit; copyWithScopeStart sets 1 and up.
   */
  private int partNumber;
  private ExportBase.ExportStatus result = ExportBase.ExportStatus.Pending;
  private boolean started = false;
  private String destinationStorageId;
  private Date date = new Date();
  private int gaugeClusterId;
  private int primaryVideoChannelId;
  private int secondaryVideoChannelId;
  private boolean fadeIn;
  private boolean fadeOut;
  private File file;

  /**
   * Delegates to the private serialize method, which holds the session's lock while writing.
   */
  public static final class SessionSerializer extends Serializer {
    @Override
    public final void serialize(Object obj, ValueWriter valueWriter) {
      ((RecordingSession2) obj).serialize(valueWriter);
    }
  }

  /**
   * Starts from the constructor defaults and overwrites a field only when its key is present.
   * Missing keys therefore leave open scope markers, a Pending result, fades off, a null session
   * id and the current date.
   */
  public static final class SessionDeserializer extends Deserializer {
    @Override
    public final Object deserialize(ValueReader valueReader) {
      RecordingSession2 recordingSession = new RecordingSession2();
      recordingSession.sessionId = valueReader.getStringOr("sessionId", null);
      recordingSession.example = valueReader.getBooleanOr("isExample", Boolean.FALSE);
      if (valueReader.has("format")) {
        recordingSession.format = valueReader.getChild("format")
            .getEnum(SessionType.class, SessionType.None);
      }
      if (valueReader.has("videoFormat")) {
        recordingSession.videoFormat = valueReader.getChild("videoFormat")
            .getEnum(VideoFormat.class, VideoFormat.None);
      }
      if (valueReader.has("baseName")) {
        recordingSession.baseName = valueReader.getChild("baseName").getString();
      }
      if (valueReader.has("scopeFragmentId")) {
        recordingSession.scopeFragmentId = valueReader.getChild("scopeFragmentId").getInt();
      }
      if (valueReader.has("scopeStartTimestamp")) {
        recordingSession.scopeStartTimestamp = valueReader.getChild("scopeStartTimestamp").getLong();
      }
      if (valueReader.has("scopeEndTimestamp")) {
        recordingSession.scopeEndTimestamp = valueReader.getChild("scopeEndTimestamp").getLong();
      }
      if (valueReader.has("useHardware")) {
        recordingSession.useHardware = valueReader.getChild("useHardware").getBoolean();
      }
      if (valueReader.has("videoQualityInt")) {
        recordingSession.videoQualityInt = valueReader.getChild("videoQualityInt").getInt();
      }
      if (valueReader.has("updateInterval")) {
        recordingSession.updateInterval = valueReader.getChild("updateInterval").getLong();
      }
      if (valueReader.has("partNumber")) {
        recordingSession.partNumber = valueReader.getChild("partNumber").getInt();
      }
      if (valueReader.has("result")) {
        recordingSession.result = valueReader.getChild("result")
            .getEnum(ExportBase.ExportStatus.class, ExportBase.ExportStatus.Pending);
      }
      if (valueReader.has("isStarted")) {
        recordingSession.started = valueReader.getChild("isStarted").getBoolean();
      }
      if (valueReader.has("destinationStorageId")) {
        recordingSession.destinationStorageId = valueReader.getChild("destinationStorageId")
            .getString();
      }
      if (valueReader.has("date")) {
        recordingSession.date = new Date(valueReader.getChild("date").getLong());
      }
      if (valueReader.has("gaugeClusterId")) {
        recordingSession.gaugeClusterId = valueReader.getChild("gaugeClusterId").getInt();
      }
      if (valueReader.has("primaryVideoChannelId")) {
        recordingSession.primaryVideoChannelId = valueReader.getChild("primaryVideoChannelId").getInt();
      }
      if (valueReader.has("secondaryVideoChannelId")) {
        recordingSession.secondaryVideoChannelId = valueReader.getChild("secondaryVideoChannelId").getInt();
      }
      if (valueReader.has("fadeIn")) {
        recordingSession.fadeIn = valueReader.getChild("fadeIn").getBoolean();
      }
      if (valueReader.has("fadeOut")) {
        recordingSession.fadeOut = valueReader.getChild("fadeOut").getBoolean();
      }
      return recordingSession;
    }
  }
}
