/*
 * Models one trap of a trap line: a center point, a bearing and a width, from which updateBounds
 * derives the two endpoints of a segment across the bearing. Parsing and copying both end by
 * calling updateBounds, and the writer never stores the bounds, so the bounds are always
 * recomputed rather than read back. Missing coordinates are NaN in memory and 0x7FFFFFFF in
 * serialized form. createShape turns a trap into an Update for the given device.
 */
package app.core;

public class Trap
{
   public final void updateBounds()
   {
      // Half the width as an angle: width / 1000 is integer division, and the result is divided by
      // the 6371000 radius also used in TrapLine.distanceTo and then halved. E.g. width 2000 gives
      // 2 / 6371000 / 2, one meter on each side.
      double distance = ((double) (this.width / 1000)) / 6371000 / 2;
      // Bearing is in thousandths of a degree (integer-divided by 1000), converted to radians and
      // rotated 90 degrees each way so the endpoints lie across the bearing; bearing 90000 gives
      // 180 and 0 degrees.
      double bearingX1 = (double) (this.bearing / 1000) * Math.PI / 180 + Math.PI / 2;
      double bearingX2 = (double) (this.bearing / 1000) * Math.PI / 180 - Math.PI / 2;
      // Stored coordinates are scaled by the shared factor into GeoCoordinate units and then back,
      // with NaN kept as NaN at each step.
      GeoCoordinate coordWidth = new GeoCoordinate(
         (Double.isNaN(this.centerLatitude)) ? Double.NaN : this.centerLatitude / 343774677.0785,
         (Double.isNaN(this.centerLongitude)) ? Double.NaN : this.centerLongitude / 343774677.0785
                                                 );
      GeoCoordinate x1 = coordWidth.destination(distance, bearingX1);
      GeoCoordinate x2 = coordWidth.destination(distance, bearingX2);
      this.boundsX1 = (Double.isNaN(x1.latitude)) ? Double.NaN : 343774677.0785 * x1.latitude;
      this.boundsY1 = (Double.isNaN(x1.longitude)) ? Double.NaN : 343774677.0785 * x1.longitude;
      this.boundsX2 = (Double.isNaN(x2.latitude)) ? Double.NaN : 343774677.0785 * x2.latitude;
      this.boundsY2 = (Double.isNaN(x2.longitude)) ? Double.NaN : 343774677.0785 * x2.longitude;
   }

   public final Update createShape(DeviceInfo deviceInfo, int type, long modifiedTime, int endorsement, boolean trackMarkEnabled)
   {
      // Only a type 5 trap with endorsement 0 becomes an event built from its center; every other
      // case becomes a record with both endpoints, bearing and direction.
      return (this.type == 5 && endorsement == 0) ?
      Update.createEvent(deviceInfo, type, modifiedTime, this.centerLatitude, this.centerLongitude, this.width, trackMarkEnabled) :
      Update.createRecord(deviceInfo, type, modifiedTime, this.boundsX1, this.boundsY1, this.boundsX2, this.boundsY2, this.width, this.bearing, this.uniDirectional, endorsement, trackMarkEnabled);
   }

   public static final class TrapParser extends Deserializer
   {
      @Override
      public final Object deserialize(ValueReader v)
      {
         Trap trap = new Trap();
         if (v.has("name")) trap.mName = v.getChild("name").getString();
         if (v.has("centerLatitude"))
         {
            int value = v.getChild("centerLatitude").getInt();
            // 0x7FFFFFFF marks an absent coordinate and maps to NaN; the writer maps NaN back to
            // it.
            trap.centerLatitude = (value == 0x7FFFFFFF) ? Double.NaN : value;
         }
         if (v.has("centerLongitude"))
         {
            int value = v.getChild("centerLongitude").getInt();
            trap.centerLongitude = (value == 0x7FFFFFFF) ? Double.NaN : value;
         }
         if (v.has("bearing")) trap.bearing = v.getChild("bearing").getInt();
         if (v.has("width")) trap.width = v.getChild("width").getInt();
         if (v.has("type")) trap.type = v.getChild("type").getInt();
         if (v.has("orderValue")) trap.orderValue = v.getChild("orderValue").getInt();
         if (v.has("uniDirectional")) trap.uniDirectional = v.getChild("uniDirectional").getBoolean();
         // Bounds are derived rather than read, so they must be rebuilt after the fields they
         // depend on have been set.
         trap.updateBounds();
         return trap;
      }
   }

   public static final class TrapWriter extends Serializer
   {
      @Override
      public final void serialize(Object object, ValueWriter v)
      {
         Trap trap = (Trap) object;
         v.beginObject();
         v.writeStringField("name", trap.mName);
         {
            double value = trap.centerLatitude;
            v.writeIntField("centerLatitude", Integer.valueOf((Double.isNaN(value)) ? 0x7FFFFFFF : (int) Math.round(value)));
         }
         {
            double value = trap.centerLongitude;
            v.writeIntField("centerLongitude", Integer.valueOf((Double.isNaN(value)) ? 0x7FFFFFFF : (int) Math.round(value)));
         }
         v.writeIntField("bearing", Integer.valueOf(trap.bearing));
         v.writeIntField("width", Integer.valueOf(trap.width));
         v.writeIntField("type", Integer.valueOf(trap.type));
         v.writeIntField("orderValue", Integer.valueOf(trap.orderValue));
         v.writeBooleanField("uniDirectional", Boolean.valueOf(trap.uniDirectional));
         v.endObject();
      }
   }

   public String mName;

   public double centerLatitude;

   public double centerLongitude;

   public double boundsX1;

   public double boundsY1;

   public double boundsX2;

   public double boundsY2;

   public int bearing;

   public int width;

   public int type;

   public int orderValue;

   public boolean uniDirectional;

   /**
    * Bearing and width start at 0x7FFFFFFF, and every coordinate and bound starts as NaN.
    */
   public Trap()
   {
      this.centerLatitude = Double.NaN;
      this.centerLongitude = Double.NaN;
      this.boundsX1 = Double.NaN;
      this.boundsY1 = Double.NaN;
      this.boundsX2 = Double.NaN;
      this.boundsY2 = Double.NaN;
      this.bearing = 0x7FFFFFFF;
      this.width = 0x7FFFFFFF;
      this.type = 0;
      this.orderValue = 0;
   }

   public final Trap copyFrom(Trap trap)
   {
      if (trap != null)
      {
         this.mName = trap.mName;
         {
            double value1 = trap.centerLatitude;
            double value2 = trap.centerLongitude;
            centerLatitude = value1;
            centerLongitude = value2;
         }
         this.type = trap.type;
         // Normalizes a negative bearing into the positive range, e.g. -90000 becomes 270000.
         this.bearing = (trap.bearing >= 0) ? trap.bearing : (360000 + trap.bearing);
         this.width = trap.width;
         this.orderValue = trap.orderValue;
         this.uniDirectional = trap.uniDirectional;
         this.updateBounds();
      }
      return this;
   }
}
