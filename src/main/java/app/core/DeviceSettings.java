/*
 * Stores a list of PendingRequest items as device_settings.json in a given directory through the
 * supplied mapper. Custom reader and writer classes filter items on the way in and on the way out.
 * load falls back to an empty settings object when the mapper returns null.
 */
package app.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceSettings {
    public final List<PendingRequest> items = new ArrayList();

    public DeviceSettings() {
    }

    public static DeviceSettings load(File path, BaseMapper mapper) {
        File file = new File(path, "device_settings.json");
        DeviceSettings settings = mapper.readFromFile(file, DeviceSettings.class);
        if(settings == null) {
            settings = new DeviceSettings();
        }

        return settings;
    }

    public final void save(File path, BaseMapper mapper) {
        // If the directory neither exists nor can be created, nothing is written and no error is
        // reported.
        if(path.isDirectory() || path.mkdirs()) {
            File file = new File(path, "device_settings.json");
            mapper.writeToFile(file, this, DeviceSettings.class);
        } else {
            path.getAbsolutePath();
        }

    }

    public static final class Deserializer extends app.core.Deserializer {
        public Deserializer() {
        }

        @Override
        public final Object deserialize(ValueReader reader) throws IOException {
            DeviceSettings result = new DeviceSettings();

            for(PendingRequest item : reader.getList("items", PendingRequest.class)) {
                // Items with type 0 are dropped while reading, so they never reach the list.
                if(item.type != 0) {
                    result.items.add(item);
                }
            }

            return result;
        }
    }

    public static final class Serializer extends app.core.Serializer {
        public Serializer() {
        }

        @Override
        public final void serialize(Object value, ValueWriter writer) throws IOException {
            DeviceSettings settings = (DeviceSettings)value;
            writer.beginObject();
            writer.beginArray("items");

            for(PendingRequest item : settings.items) {
                // Items with hasPending set are left out of the file, so they do not survive a
                // save and load round trip.
                if(!item.hasPending) {
                    writer.writeValue(item, PendingRequest.class);
                }
            }

            writer.endArray();
            writer.endObject();
        }
    }
}
