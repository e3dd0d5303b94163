/*
 * Writes two stored values in sequence: first nullValue through nullSerializer, then value through
 * serializer. Type information is added only when a type serializer was given to the constructor.
 */
package app.core;

public final class ObjectSerializerWithNull extends ConverterBase
{
   ValueSerializer<Object> serializer;
   Object value;

   ValueSerializer<Object> nullSerializer;
   Object nullValue;

   private TypeSerializer typeSerializer;

   public ObjectSerializerWithNull(final TypeSerializer ts)
   {
      typeSerializer = ts;
   }

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                        Überladene Funktionen                        ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider p)
   {
      // The value argument is not used; both written values come from the package-private fields,
      // which must all be set before serialize is called.
      nullSerializer.serialize(nullValue, g, p);

      // A null type serializer selects the plain path; otherwise the second value is written with
      // type information.
      if (typeSerializer == null) 
         serializer.serialize(this.value, g, p);
      else
         serializer.serializeWithType(this.value, g, p, typeSerializer);
   }
}
