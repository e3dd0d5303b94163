/*
 * Holds shared metadata field descriptors as static final constants, created once when the class
 * loads and then read by callers. Most descriptors pair a property name string with an integer and
 * are typed as FieldKey of their value type, so callers need not know the concrete descriptor
 * class. A few are declared with their concrete class instead. The class holds no other state and
 * declares no methods.
 */
package app.core;

import com.google.android.gms.common.data.BitmapTeleporter;
import com.google.android.gms.drive.DriveId;

import java.util.Collections;

/**
 * Known metadata fields.
 */
public final class MetadataFields
{
   /**
    * Reuses the descriptor from InternalFields instead of building a new one, so both constants
    * refer to the same object.
    */
   public static final FieldKey<DriveId> ID = InternalFields.DRIVE_ID;
    
   public static final FieldKey<String> ALTERNATE_LINK = new BaseStringValue("alternateLink", 4300000);

   /**
    * Unlike the name-based fields, this constructor receives no name string; only the integer is
    * passed. The same holds for TIMESTAMP_FIELD, COUNT_FIELD and SEQUENCE_FIELD.
    */
   public static final AppVisibleCustomPropertiesField PRIORITY_FIELD = new AppVisibleCustomPropertiesField(5000000);

   public static final FieldKey<String> DESCRIPTION = new BaseStringValue("description", 4300000);

   public static final FieldKey<String> EMBED_LINK = new BaseStringValue("embedLink", 4300000);

   public static final FieldKey<String> FILE_EXTENSION = new BaseStringValue("fileExtension", 4300000);

   public static final FieldKey<Long> FILE_SIZE = new LongMetadataField("fileSize", 4300000);

   public static final FieldKey<String> FOLDER_COLOR_RGB = new BaseStringValue("folderColorRgb", 7500000);

   public static final FieldKey<Boolean> HAS_THUMBNAIL = new BoolSetting("hasThumbnail", 4300000);

   public static final FieldKey<String> INDEXABLE_TEXT = new BaseStringValue("indexableText", 4300000);

   public static final FieldKey<Boolean> IS_APP_DATA = new BoolSetting("isAppData", 4300000);

   public static final FieldKey<Boolean> IS_COPYABLE = new BoolSetting("isCopyable", 4300000);

   public static final FieldKey<Boolean> IS_EDITABLE = new BoolSetting("isEditable", 4100000);

   /**
    * Besides its own name, this descriptor gets a one-element set holding "trashed" and an empty
    * set. That "trashed" string matches the name given to the TRASHED field below.
    */
   public static final FieldKey<Boolean> IS_EXPLICITLY_TRASHED = new TrashedFlagExtractor("isExplicitlyTrashed", Collections.singleton("trashed"), Collections.emptySet(), 7000000);

   public static final FieldKey<Boolean> IS_LOCAL_CONTENT_UP_TO_DATE = new BoolSetting("isLocalContentUpToDate", 7800000);

   /**
    * Declared as FlagRequest rather than FieldKey<Boolean>, so callers see that class's own
    * members. The UserField, CountField, LongDriveField, BooleanDriveField, StringPayload,
    * TrashedField and SequenceField constants follow the same pattern.
    */
   public static final FlagRequest IS_PINNED = new FlagRequest("isPinned", 4100000);

   public static final FieldKey<Boolean> IS_OPENABLE = new BoolSetting("isOpenable", 7200000);

   public static final FieldKey<Boolean> IS_RESTRICTED = new BoolSetting("isRestricted", 4300000);

   public static final FieldKey<Boolean> IS_SHARED = new BoolSetting("isShared", 4300000);

   public static final FieldKey<Boolean> IS_GOOGLE_PHOTOS_FOLDER = new BoolSetting("isGooglePhotosFolder", 7000000);

   public static final FieldKey<Boolean> IS_GOOGLE_PHOTOS_ROOT_FOLDER = new BoolSetting("isGooglePhotosRootFolder", 7000000);

   public static final FieldKey<Boolean> IS_TRASHABLE = new BoolSetting("isTrashable", 4400000);

   public static final FieldKey<Boolean> IS_VIEWED = new BoolSetting("isViewed", 4300000);

   public static final TimestampField TIMESTAMP_FIELD = new TimestampField(4100000);

   public static final FieldKey<String> ORIGINAL_FILENAME = new BaseStringValue("originalFilename", 4300000);

   /**
    * Typed as Definition<String> although it is built as a StringListKey, so callers see only the
    * Definition view.
    */
   public static final Definition<String> OWNER_NAMES = new StringListKey("ownerNames", 4300000);

   /**
    * LAST_MODIFYING_USER and SHARING_USER are two instances of UserField, told apart only by their
    * name strings.
    */
   public static final UserField LAST_MODIFYING_USER = new UserField("lastModifyingUser", 6000000);

   public static final UserField SHARING_USER = new UserField("sharingUser", 6000000);

   public static final CountField COUNT_FIELD = new CountField(4100000);

   public static final LongDriveField QUOTA_BYTES_USED = new LongDriveField("quotaBytesUsed", 4300000);

   public static final BooleanDriveField STARRED = new BooleanDriveField("starred", 4100000);

   /**
    * Both sets passed here are empty, unlike IS_EXPLICITLY_TRASHED, which names "trashed" in its
    * first set.
    */
   public static final FieldKey<BitmapTeleporter> THUMBNAIL = new ThumbnailField("thumbnail", Collections.emptySet(), Collections.emptySet(), 4400000);

   public static final StringPayload TITLE = new StringPayload("title", 4100000);

   public static final TrashedField TRASHED = new TrashedField("trashed", 4100000);

   public static final FieldKey<String> WEB_CONTENT_LINK = new BaseStringValue("webContentLink", 4300000);

   public static final FieldKey<String> WEB_VIEW_LINK = new BaseStringValue("webViewLink", 4300000);

   public static final FieldKey<String> UNIQUE_IDENTIFIER = new BaseStringValue("uniqueIdentifier", 5000000);

   /**
    * The only BoolSetting constant exposed with its concrete type; every other BoolSetting here is
    * typed FieldKey<Boolean>.
    */
   public static final BoolSetting WRITERS_CAN_SHARE = new BoolSetting("writersCanShare", 6000000);

   public static final FieldKey<String> ROLE = new BaseStringValue("role", 6000000);

   public static final FieldKey<String> MD5_CHECKSUM = new BaseStringValue("md5Checksum", 7000000);

   public static final SequenceField SEQUENCE_FIELD = new SequenceField(7000000);

   public static final FieldKey<String> RECENCY_REASON = new BaseStringValue("recencyReason", 8000000);

   public static final FieldKey<Boolean> SUBSCRIBED = new BoolSetting("subscribed", 8000000);
}
