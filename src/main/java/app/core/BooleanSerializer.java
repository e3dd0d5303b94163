/*
 * Scalar serializer for Boolean values: write casts the object to Boolean and emits it with
 * writeBoolean, so a non-Boolean object throws ClassCastException.
 */
package app.core;

@RuntimeTypeMarker
public final class BooleanSerializer extends ScalarSerializer {
   private boolean value;

   @Override
   public final void write(final Object object, final JsonGenerator jsonGenerator,
       final SerializerProvider serializerProvider)
   {
      jsonGenerator.writeBoolean((Boolean) object);
   }

   public BooleanSerializer(final boolean value) {
      super(Boolean.class);
      this.value = value;
   }
}
