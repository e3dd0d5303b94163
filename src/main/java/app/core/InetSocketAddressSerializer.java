/*
 * Writes a java.net.InetSocketAddress as a single JSON "host:port" string, bare or wrapped in type
 * information. Both entry points call writeAddress, which picks a host name or address literal and
 * appends the port.
 */
package app.core;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class InetSocketAddressSerializer extends BaseSerializer
{

   /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
    ●                        Überladene Funktionen                        ●
    ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   @Override
   public final void serializeWithType(final Object val, final JsonGenerator g, final SerializerProvider p, final TypeSerializer typeSer)
   {
      InetSocketAddress value = (InetSocketAddress)val;

      typeSer.writeTypePrefix(value, g, InetSocketAddress.class);

      writeAddress(value, g);

      typeSer.writeTypeSuffix(value, g);
   }

   @Override
   public final void serialize(final Object value, final JsonGenerator g, final SerializerProvider p)
   {
      writeAddress((InetSocketAddress)value, g);
   }

   public InetSocketAddressSerializer()
   {
      super(InetSocketAddress.class);
   }

  /*◄―――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――►*
   ●                          Hilfsfunktionen                            ●
   ►――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――――◄*/

   /**
    * Writes the address as "host:port"; IPv6 literals are put in brackets.
    */
   private static void writeAddress(final InetSocketAddress addr, final JsonGenerator g)
   {
      // getAddress returns null for an unresolved socket address; the host name is then used as
      // given.
      InetAddress address = addr.getAddress();
      String value;

      if (address == null)
         value = addr.getHostName();
      else
         value = address.toString().trim();

      // A resolved address's text is "hostname/literal". A slash at index 0 means no host name is
      // known, so the literal is used. Otherwise only the host name before the slash is kept.
      int index = value.indexOf('/');
      if (index >= 0)
      {
         if (index == 0)
         {
            if (address instanceof Inet6Address)
               value = new StringBuilder().append('[').append(value.substring(1)).append(']').toString();
            else
               value = value.substring(1);
         }
         else
            value = value.substring(0, index);
      }

      // The port from the socket address is appended after a colon in every case, including the
      // unresolved-host path.
      g.writeString(new StringBuilder().append(value).append(':').append(addr.getPort()).toString());
   }
}
