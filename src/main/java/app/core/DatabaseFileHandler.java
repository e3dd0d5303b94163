package app.core;

import java.io.File;

/**
 * The Bluetooth LE link of a dynamic device (type 404, kind 12): the same link as model 113's,
 * on the device's service (1ff8); the commands of its protocols (GPS, CAN bus) pick the decoders.
 */
public final class DatabaseFileHandler extends DocumentFileHandler {
    public DatabaseFileHandler(AppContext appContext, ExpertCommandBuilder expertCommandBuilder, File file, boolean z) {
        super(appContext, expertCommandBuilder, file, z);
    }
}
