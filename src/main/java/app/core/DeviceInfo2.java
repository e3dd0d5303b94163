/*
 * Holds a channel description (device type, channel id, pid, optional equation, decimals), with a
 * serializer and deserializer that round-trip deviceType, channelId, pid and equation as a
 * named-value object. Static helpers register byte-offset fields on a FrameSink, fetch its raw
 * field, and decide from a device type and a daq value whether support applies.
 */
package app.core;

public class DeviceInfo2 {
   public String equation;
   public int deviceType;
   public int channelId;
   public int pid;
   public boolean hasEquation;
   public int decimals;

   /**
    * Registers 16 names, a..h and r2..r9, each reading one byte of raw at offsets 0 to 7, so both
    * name sets cover the same eight bytes; for example, c and r4 both read offset 2.
    */
   public static void describeFields(final FrameSink frameSink) {
      frameSink.addField("a","bytesToUInt(raw, 0, 1)");
      frameSink.addField("b","bytesToUInt(raw, 1, 1)");
      frameSink.addField("c","bytesToUInt(raw, 2, 1)");
      frameSink.addField("d","bytesToUInt(raw, 3, 1)");
      frameSink.addField("e","bytesToUInt(raw, 4, 1)");
      frameSink.addField("f","bytesToUInt(raw, 5, 1)");
      frameSink.addField("g","bytesToUInt(raw, 6, 1)");
      frameSink.addField("h","bytesToUInt(raw, 7, 1)");
      frameSink.addField("r2","bytesToUInt(raw, 0, 1)");
      frameSink.addField("r3","bytesToUInt(raw, 1, 1)");
      frameSink.addField("r4","bytesToUInt(raw, 2, 1)");
      frameSink.addField("r5","bytesToUInt(raw, 3, 1)");
      frameSink.addField("r6","bytesToUInt(raw, 4, 1)");
      frameSink.addField("r7","bytesToUInt(raw, 5, 1)");
      frameSink.addField("r8","bytesToUInt(raw, 6, 1)");
      frameSink.addField("r9","bytesToUInt(raw, 7, 1)");
   }

   public static ChannelStore getRawField(final FrameSink sink) {
      return sink.getField("raw");
   }

   /**
    * A zero daq is never supported, and any device type other than 5 with a nonzero daq always is.
    * For type 5 the daq must convert to at least two bytes, and unless lenient is set the first
    * byte must equal 1 or have high nibble 2. Bytes are signed, so 0x21 >> 4 is 2 and passes while
    * 0x31 fails.
    */
   public static boolean isSupported(final int deviceType, final int daq, final boolean lenient) {
      if (daq != 0) {
         if (deviceType == 5) {
            var supported = false;
            final var bytes = ByteReader.DialogParams.toBytes(daq, 0);

            supported = bytes.length >= 2;

            if (supported && !lenient && bytes[0] != 1 && (bytes[0] >> 4 != 2)) {
               supported = false;
            }

            return supported;
         }
         return true;
      }
      return false;
   }

   public DeviceInfo2(final int deviceType, final int channelId, final int pid,
       final String equation, final boolean hasEquation, final int decimals)
   {
      super();
      this.deviceType = deviceType;
      this.channelId = channelId;
      this.pid = pid;
      this.hasEquation = hasEquation;
      this.equation = equation;
      this.decimals = decimals;
   }

   /**
    * The no-argument form leaves equation null, while the one-argument form uses an empty string;
    * each shortcut constructor sets hasEquation to false and decimals to 3.
    */
   public DeviceInfo2() {
      this(0, 0, 0, (String) null, false, 3);
   }

   public DeviceInfo2(final int deviceType) {
      this(deviceType, 0, 0, "", false, 3);
   }

   public DeviceInfo2(final int deviceType, final int channelId,
       final int pid, final String equation)
   {
      this(deviceType, channelId, pid, equation, false, 3);
   }

   public static final class DeviceInfo2Deserializer extends Deserializer {
      @Override
      public final Object deserialize(final ValueReader valueReader) {
         // Missing deviceType, channelId and pid default to 0, and a missing equation defaults to
         // null. hasEquation and decimals are not read, so they keep the no-argument values false
         // and 3.
         final var deviceInfo = new DeviceInfo2();
         deviceInfo.deviceType = valueReader.getIntOr("deviceType",
             Integer.valueOf(0)).intValue();
         deviceInfo.channelId = valueReader.getIntOr("channelId",
             Integer.valueOf(0)).intValue();
         deviceInfo.pid = valueReader.getIntOr("pid", Integer.valueOf(0)).intValue();
         deviceInfo.equation = valueReader.getStringOr("equation", (String) null);
         return deviceInfo;
      }
   }

   public static final class DeviceInfo2Serializer extends Serializer {
      @Override
      public final void serialize(final Object obj, final ValueWriter valueWriter) {
         // Writes only the four fields that the deserializer reads; the cast throws for any object
         // that is not a DeviceInfo2.
         final var deviceInfo = (DeviceInfo2) obj;
         valueWriter.beginObject();
         valueWriter.writeIntField("deviceType", Integer.valueOf(deviceInfo.deviceType));
         valueWriter.writeIntField("channelId", Integer.valueOf(deviceInfo.channelId));
         valueWriter.writeIntField("pid", Integer.valueOf(deviceInfo.pid));
         valueWriter.writeStringField("equation", deviceInfo.equation);
         valueWriter.endObject();
      }
   }
}
