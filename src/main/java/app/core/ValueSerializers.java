package app.core;

import java.util.Calendar;
import java.util.Date;

/**
 * Supplies serializers for common value types (strings, dates, etc.).
 */
public final class ValueSerializers {

   /** Unknown value serializer to be used by default. */
   private static ValueSerializer<Object> unknownSerializer
      = new JsonDeserializer();
   /** String serializer. */
   private static ValueSerializer<Object> stringSerializer
      = new StringSerializer();

   /**
    * Finds a serializer of values based on their class.
    * @param type  the type of value to serialize
    * @return      the serializer that can handle the value, or a default
    *              serializer if no suitable one is found
    */
   public static ValueSerializer<Object> serializerFor(JavaType type) {
      ValueSerializer<Object> serializer;

      // A null type has no raw class to inspect, so it gets the default serializer.
      if (type == null) {
         serializer = unknownSerializer;
      } else {
         Class<?> clazz = type.getRawClass();
         // Only the exact String class matches here, since the test compares class identity.
         if (clazz == String.class) {
            serializer = stringSerializer;
         } else if (!(clazz == Object.class || clazz.isPrimitive()
               || Number.class.isAssignableFrom(clazz))) {
            // Reached only for reference types other than Object and Number subclasses. Subclasses
            // of Date or Calendar also match, and Date is checked first.
            if (Date.class.isAssignableFrom(clazz)) {
               // A raw cast is needed because the shared instance is declared as
               // ValueSerializer<?>.
               serializer = (ValueSerializer) DateSerializer.instance;
            } else if (Calendar.class.isAssignableFrom(clazz)) {
               serializer = (ValueSerializer) CalendarSerializer.instance;
            } else {
               serializer = unknownSerializer;
            }
         } else {
            serializer = unknownSerializer;
         }
      }

      return serializer;
   }

   /** Calendar serializer. */
   public static final class CalendarSerializer extends ValueSerializerBase {

      /** Shared instance of this serializer. */
      protected static final ValueSerializer<?> instance
         = new CalendarSerializer();

      @Override
      public final void serialize(Object value, JsonGenerator gen,
            SerializerProvider provider) {
         // Only the calendar's epoch milliseconds are passed on, so its time zone is not part of
         // the written key.
         provider.writeDateKeyFromLong(((Calendar) value).getTimeInMillis(),
               gen);
      }

      /** Creates a new instance of a calendar serializer. */
      public CalendarSerializer() {
         super(Calendar.class);
      }
   }

   /** Date serializer. */
   public static final class DateSerializer extends ValueSerializerBase {

      /** Shared instance of this serializer. */
      protected static final ValueSerializer<?> instance = new DateSerializer();

      @Override
      public final void serialize(Object value, JsonGenerator gen,
            SerializerProvider provider) {
         provider.writeDateKey((Date) value, gen);
      }

      /** Creates a new date serializer. */
      public DateSerializer() {
         super(Date.class);
      }
   }

   /** String serializer. */
   public static final class StringSerializer extends ValueSerializerBase {

      @Override
      public final void serialize(Object value, JsonGenerator gen,
            SerializerProvider provider) {
         // The string is written as a field name, not as a value.
         gen.writeFieldName((String) value);
      }

      /** Creates a new string serializer. */
      public StringSerializer() {
         super(String.class);
      }
   }
}
