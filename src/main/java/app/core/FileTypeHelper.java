/*
 * Maps session types to MIME types and file suffixes, and maps file names back to a session type,
 * a video format and a base name. getBaseName chains the reverse mapping into the forward one to
 * strip a recognized suffix. The class also carries a session buffer with row, column and version
 * counts, which the static methods do not touch.
 */
package app.core;

/**
 * Consolidation of functions related to finding mime-type and file name suffix for file types.
 */
public final class FileTypeHelper {
  /**
   * Gives wildcard MIME families only; getMimeTypeForFormat gives the exact type.
   */
  public static String getMimeType(SessionType type) {
    switch (type) {
      case SessionOverlaidVideo:
        return "video/*";
      case SessionCsvVersion1:
      case SessionCsvVersion2:
        return "text/*";
      default:
        return "application/*";
    }
  }
  public static String getMimeTypeForFormat(SessionType type, VideoFormat videoFormat) {
    switch (type) {
      case SessionOverlaidVideo:
        // Any format other than MOV, including Other, is treated as MP4.
        return (videoFormat == VideoFormat.MOV) ? "video/quicktime" : "video/mp4";
      case SessionCsvVersion1:
      case SessionCsvVersion2:
        return "text/csv";
      case SessionNmea:
        return "application/x-nmea";
      case SessionOdsLapList:
        return "application/vnd.oasis.opendocument.spreadsheet";
      case SessionSlkLapList:
        return "application/excel";
      default:
        // Every type without a case here, such as SessionRcz, BackupRcz, SessionVbo and Other,
        // falls to this default.
        return "application/x-valrinia";
    }
  }
  public static String getFileExtension(SessionType type, VideoFormat videoFormat) {
    switch (type) {
      case SessionOverlaidVideo:
        return (videoFormat == VideoFormat.MOV) ? ".mov" : ".mp4";
      case SessionCsvVersion1:
        return "_v1.csv";
      case SessionCsvVersion2:
        return "_v2.csv";
      case SessionNmea:
        return ".nmea";
      case SessionRcz:
      case BackupRcz:
        return ".rcz";
      case SessionOdsLapList:
        return "_lap_list.ods";
      case SessionSlkLapList:
        return "_lap_list.slk";
      case SessionVbo:
        return ".vbo";
      default:
        // Other gets an empty suffix, so getBaseName returns such names unchanged.
        return "";
    }
  }
  public static SessionType getSessionType(String fileName) {
    // Lower-casing makes matching ignore case, so "RUN.MP4" maps to SessionOverlaidVideo; a ".csv"
    // name without "_v1" or "_v2" falls to Other.
    fileName = fileName.toLowerCase();
    return fileName.endsWith(".nmea") ? SessionType.SessionNmea
        : fileName.endsWith("_v1.csv") ? SessionType.SessionCsvVersion1
        : fileName.endsWith("_v2.csv") ? SessionType.SessionCsvVersion2
        : fileName.endsWith(".vbo") ? SessionType.SessionVbo
        : fileName.endsWith(".mp4") || fileName.endsWith(".mov")
            ? SessionType.SessionOverlaidVideo
        : fileName.endsWith("_lap_list.ods") ? SessionType.SessionOdsLapList
        : fileName.endsWith("_lap_list.slk") ? SessionType.SessionSlkLapList
        : fileName.endsWith(".rcz")
            ? (fileName.startsWith("backup_") ? SessionType.BackupRcz : SessionType.SessionRcz)
        : SessionType.Other;

  }
  public static VideoFormat getVideoFormat(String fileName) {
    fileName = fileName.toLowerCase();
    return fileName.endsWith(".mp4") ? VideoFormat.MP4
        : fileName.endsWith(".mov") ? VideoFormat.MOV
        : VideoFormat.Other;
  }
  public static String getBaseName(String fileName) {
    // Example: "Lap_V2.CSV" gives SessionCsvVersion2 with the suffix "_v2.csv" (7 characters), so
    // 10 minus 7 keeps "Lap" in its original case.
    String termination = getFileExtension(getSessionType(fileName), getVideoFormat(fileName));
    return fileName.length() - termination.length() >= 0
        ? fileName.substring(0, fileName.length() - termination.length())
        : fileName;
  }
  /**
   * These instance fields are unrelated to the static helpers and are set only by the
   * four-argument constructor or by direct assignment.
   */
  public PixelBuffer session;
  public int rowCount;
  public int columnCount;
  public int version;
  public FileTypeHelper() {
  }
  public FileTypeHelper(PixelBuffer session, int rowCount, int columnCount, int version) {
    this.session = session;
    this.rowCount = rowCount;
    this.columnCount = columnCount;
    this.version = version;
  }
}
