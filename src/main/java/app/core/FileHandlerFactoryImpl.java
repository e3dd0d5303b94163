package app.core;

import android.content.Context;

import java.io.File;

/**
 * The app's connection factory: adds the connections that need the Android context, the phone's
 * own GPS (kind 1) and classic Bluetooth (kind 2), to those the base class makes.
 */
public final class FileHandlerFactoryImpl extends FileHandlerFactory {
    private final Context androidContext;

    public FileHandlerFactoryImpl(Context androidContext, AppContext context) {
        super(context);
        this.androidContext = androidContext;
    }

    @Override
    protected BaseConnection createArchiveHandler(ExpertCommandBuilder parser, File data, boolean ignoreDupes) {
        return new GpsConnection(androidContext, this.context, parser, data, ignoreDupes);
    }

    @Override
    protected BaseConnection createLegacyHandler(ExpertCommandBuilder parser, File data, boolean ignoreDupes) {
        return new BluetoothConnection(this.context, parser, ignoreDupes, data);
    }
}
