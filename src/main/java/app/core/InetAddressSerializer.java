/*
 * Writes a java.net.InetAddress as one JSON string, either bare or wrapped in type information
 * when a type serializer is supplied. Both entry points share writeAddress, which keeps a single
 * part of the address's text form.
 */
package app.core;

import java.net.InetAddress;

public final class InetAddressSerializer extends BaseSerializer
{

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                        Überladene Funktionen                        ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void serializeWithType(final Object val, final JsonGenerator g, final SerializerProvider p, final TypeSerializer typeSer)
   {
      InetAddress value = (InetAddress)val;

      // Prefix and suffix must bracket the string so the type serializer can wrap it;
      // InetAddress.class is passed as the type rather than the runtime subclass.
      typeSer.writeTypePrefix(value, g, InetAddress.class);

      writeAddress(value, g);

      typeSer.writeTypeSuffix(value, g);
   }

   @Override
   public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider p)
   {
      writeAddress((InetAddress)value, g);
   }

   public InetAddressSerializer()
   {
      super(InetAddress.class);
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                          Hilfsfunktionen                            ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /**
    * Writes only one part of the "host/address" text: the address if no host name is set,
    * otherwise the host name.
    */
   private static void writeAddress(final InetAddress addr, final JsonGenerator g)
   {
      // InetAddress.toString yields "hostname/literal", with an empty host name part when none is
      // known.
      String value = addr.toString().trim();

      int index = value.indexOf('/');
      if (index >= 0)
      {
         if (index == 0)
            value = value.substring(1);
         else
            value = value.substring(0, index);
      }

      g.writeString(value);
   }
}
