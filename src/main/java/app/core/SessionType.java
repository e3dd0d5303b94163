package app.core;

/**
 * Kind of file a session is exported to (or imported from), as FileTypeHelper names its MIME type
 * and suffix. Stored by name in the export queue; None is what a missing or unknown name reads as.
 */
public enum SessionType {
    None,
    SessionOverlaidVideo,
    SessionCsvVersion1,
    SessionCsvVersion2,
    SessionVbo,
    SessionNmea,
    SessionRcz,
    SessionOdsLapList,
    SessionSlkLapList,
    BackupRcz,
    Other,
}
