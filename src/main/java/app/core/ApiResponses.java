package app.core;

import java.io.IOException;
import java.util.List;

public final class ApiResponses
{
    public ChartStyle context;
    
    public ApiResponses() {
    }
    
    public ApiResponses(final ChartStyle context) {
        this.context = context;
    }
    
    /**
     * Returns the density-scaled size, capped at a third of value, and a missing size entry gives
     * 0. For example, size 10 at density 2 gives 20, and with value 45 the cap of 15 is returned.
     */
    public final double computeCappedValue(final double value) {
        final Float dimA = this.context.sizes.get(302);
        final float max = (dimA == null) ? 0.0F : dimA;
        double pixels = max * this.context.getDensity();
        if (pixels > value / 3.0) {
            pixels = value / 3.0;
        }
        return pixels;
    }
    
    public static class TrackPayload
    {
        public TrapLine track;
    }
    
    public static class TracksPayload
    {
        public List<TrapLine> tracks;
    }
    
    public static class TagsPayload
    {
        public List<TagEntry> tags;
    }
    
    public static class TrackResult
    {
        public boolean success;
        public long newTrackId;
        public String message;
    }
    
    public static final class TrackWrapperSerializer extends Serializer
    {
        private TrackWrapperSerializer() {
        }
        
        /**
         * Public constructor; the byte argument is ignored.
         */
        public TrackWrapperSerializer(final byte b) {
            this();
        }
        
        @Override
        public final void serialize(final Object from, final ValueWriter to) throws IOException {
            final TrackWrapper obj = (TrackWrapper)from;
            to.beginObject();
            // Written under the "track" key, the same key the single-track deserializer reads.
            to.writeObjectField("track", obj.track, TrapLine.class);
            to.endObject();
        }
    }
    
    public static class TrackWrapper
    {
        public TrapLine track;
    }
    
    public static final class TrackWrapperDeserializer extends Deserializer
    {
        private TrackWrapperDeserializer() {
        }
        
        public TrackWrapperDeserializer(final byte b) {
            this();
        }
        
        @Override
        public final Object deserialize(final ValueReader from) throws IOException {
            final TrackPayload obj = new TrackPayload();
            obj.track = from.getObject("track", TrapLine.class);
            return obj;
        }
    }
    
    public static final class TracksDeserializer extends Deserializer
    {
        private TracksDeserializer() {
        }
        
        public TracksDeserializer(final byte b) {
            this();
        }
        
        @Override
        public final Object deserialize(final ValueReader from) throws IOException {
            final TracksPayload obj = new TracksPayload();
            obj.tracks = from.getList("tracks", TrapLine.class);
            return obj;
        }
    }
    
    public static final class TagsDeserializer extends Deserializer
    {
        private TagsDeserializer() {
        }
        
        public TagsDeserializer(final byte b) {
            this();
        }
        
        @Override
        public final Object deserialize(final ValueReader from) throws IOException {
            final TagsPayload obj = new TagsPayload();
            obj.tags = from.getList("tags", TagEntry.class);
            return obj;
        }
    }
    
    public static final class TrackResultDeserializer extends Deserializer
    {
        private TrackResultDeserializer() {
        }
        
        public TrackResultDeserializer(final byte b) {
            this();
        }
        
        @Override
        public final Object deserialize(final ValueReader from) {
            final TrackResult obj = new TrackResult();
            // Absent fields fall back to success false, newTrackId 0 and a null message, so a
            // missing id cannot be told apart from 0.
            obj.success = from.getBooleanOr("success", Boolean.FALSE);
            obj.newTrackId = from.getLongOr("newTrackId", Long.valueOf(0L)).longValue();
            obj.message = from.getStringOr("message", (String)null);
            return obj;
        }
    }
}
