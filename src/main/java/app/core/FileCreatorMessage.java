/*
 * Defines a message with two unsigned fields, a 16-bit software_version and an 8-bit
 * hardware_version, added to the shared static definition when the class initializes; each
 * instance is built from the message created for number 49.
 */
package app.core;

public final class FileCreatorMessage extends FileUtils2.MenuItemAttrs {
    /** Definition of the file creator message. */
    protected static final FileUtils2.MenuItemAttrs FILE_CREATOR =
            new FileUtils2.MenuItemAttrs("file_creator", 49);

    static {
        FILE_CREATOR.fields.add(new NamedValue("software_version", 0, 132, 1.0, 0.0,
                "", false, CharacteristicWrapper.BaseType.UINT16));
        FILE_CREATOR.fields.add(new NamedValue("hardware_version", 1, 2, 1.0, 0.0,
                "", false, CharacteristicWrapper.BaseType.UINT8));
    }

    /** Creates a new file creator message. */
    public FileCreatorMessage() {
        super(MessageNumbers.createMessage(49));
    }
}
