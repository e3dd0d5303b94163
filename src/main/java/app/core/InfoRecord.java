package app.core;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * One piece of information about a vehicle profile (make, model, year, country, vehicle type...):
 * its info id and its value as text.
 */
public final class InfoRecord {
    /** The vehicle type: one of the fixed choices below. */
    static final int TYPE_VEHICLE = 8;

    public int infoId;
    public String mValue;

    public InfoRecord() {
    }

    public InfoRecord(int infoId, String value) {
        this.infoId = infoId;
        this.mValue = value;
    }

    /**
     * The values an info may take, or null when it takes free text.
     */
    public static List<String> getOptions(int infoId) {
        if (infoId == TYPE_VEHICLE) {
            return Arrays.asList("car", "motorcycle", "boat", "kart", "other");
        }
        return null;
    }

    /**
     * The unit type of an info's value, or 0 when its value has no unit.
     */
    public static int getUnitId(int infoId) {
        return 0;
    }

    /**
     * Whether the value may be saved: it is set and, where the info has fixed options, one of them.
     */
    public boolean isValid() {
        List<String> options = getOptions(this.infoId);
        return this.mValue != null && !this.mValue.isEmpty() && (options == null || options.contains(this.mValue));
    }

    /**
     * Whether the value is a number: an info whose value has a unit.
     */
    public boolean isNumeric() {
        return getUnitId(this.infoId) != 0;
    }

    public static final class Writer extends Serializer<InfoRecord> {
        @Override
        public final void serialize(InfoRecord info, ValueWriter writer) {
            writer.beginObject();
            writer.writeIntField("infoId", info.infoId);
            writer.writeStringField("value", info.mValue);
            writer.endObject();
        }
    }

    public static final class Reader extends Deserializer<InfoRecord> {
        @Override
        public final InfoRecord deserialize(ValueReader reader) throws IOException {
            return new InfoRecord(reader.getIntOr("infoId", 0), reader.getStringOr("value", null));
        }
    }
}
