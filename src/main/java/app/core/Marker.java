package app.core;

/**
 * Has no members; implementing it only tags a type.
 */
public interface Marker
{
    /**
     * A marker has no fields: it is written as an empty object and read back as a plain marker.
     */
    final class Writer extends Serializer<Marker> {
        @Override
        public void serialize(Marker value, ValueWriter writer) {
            writer.beginObject();
            writer.endObject();
        }
    }

    final class Reader extends Deserializer<Marker> {
        @Override
        public Marker deserialize(ValueReader reader) {
            return new Marker() {
            };
        }
    }
}
