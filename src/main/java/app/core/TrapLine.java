/*
 * Models a trap line: a list of traps plus a cached center, review status, tags and an example
 * flag, with a parser and writer for its stored form. Center lookups fall back from the stored
 * center to the midpoint of the traps, and distance calculations prefer the primary trap's center
 * over both. The primary trap is found by type and cached in singleTrap, which also stands in for
 * the list when traps is null. Comparators order lines by name or by distance and special traps by
 * orderValue, and copy makes an unsaved duplicate with copied traps.
 */
package app.core;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class TrapLine
{
   /**
    * Long.MAX_VALUE is the unsaved / no-selection marker, so only non-negative ids other than it
    * count as valid.
    */
   public static boolean isValidId(long id)
   {
      return (id >= 0L && id != 9223372036854775807L);
   }

   /**
    * Example lines are never complete; a single type 3 trap satisfies both the primary and the
    * secondary check.
    */
   public final boolean isComplete()
   {
      return !example && hasPrimaryTrap() && hasSecondaryTrap();
   }

   @Override
   protected void finalize()
   {
   }

   public long id = Long.MAX_VALUE;

   public String localUuid;

   /**
    * Cached primary trap; when traps is null it is the only trap that indexOfTrap and getTrap can
    * see.
    */
   public Trap singleTrap;

   /**
    * Stays null rather than empty when there are no traps, because both the parser and copy create
    * it only on the first element.
    */
   public ArrayList<Trap> traps;

   public String description;

   public String mName;

   public boolean trapsLocked;

   /**
    * NaN means not known; the getters then compute a value from the traps and store it here.
    */
   public double centerLatitude = Double.NaN;

   public double centerLongitude = Double.NaN;

   public int reviewStatus;

   public Long modifiedTime;

   public boolean example;

   public TreeSet<Long> tags = new TreeSet<Long>();

   public static final class TrapLineParser extends Deserializer
   {
      @Override
      public final Object deserialize(ValueReader v) throws IOException
      {
         TrapLine trapLine = new TrapLine();
         // A missing id falls back to the unsaved marker, which isValidId rejects.
         trapLine.id = v.getLongOr("id", Long.valueOf(Long.MAX_VALUE)).longValue();
         trapLine.localUuid = v.getStringOr("localUuid", null);
         if (v.has("name")) trapLine.mName = v.getChild("name").getString();
         if (v.has("description")) trapLine.description = v.getChild("description").getString();
         if (v.has("centerLatitude"))
         {
            int value = v.getChild("centerLatitude").getInt();
            trapLine.centerLatitude = (value == 0x7FFFFFFF) ? Double.NaN : value;
         }
         if (v.has("centerLongitude"))
         {
            int value = v.getChild("centerLongitude").getInt();
            trapLine.centerLongitude = (value == 0x7FFFFFFF) ? Double.NaN : value;
         }
         if (v.has("isTrapsLocked")) trapLine.trapsLocked = v.getChild("isTrapsLocked").getBoolean();
         if (v.has("reviewStatus")) trapLine.reviewStatus = v.getChild("reviewStatus").getInt();
         if (v.has("modifiedTime")) trapLine.modifiedTime = v.getChild("modifiedTime").getLong();
         trapLine.example = v.getBooleanOr("isExample", Boolean.FALSE);
         if (v.has("traps"))
         {
            ValueReader vArray = v.getChild("traps");
            if (vArray.isArray())
               for (int i = 0; i < vArray.size(); i++)
               {
                  Trap trap = vArray.getElement(i).<Trap>read(Trap.class);
                  if (trapLine.traps == null) trapLine.traps = new ArrayList<Trap>();
                  trapLine.traps.add(trap);
               }
         }
         if (v.has("tags"))
         {
            ValueReader vArray = v.getChild("tags");
            if (vArray.isArray())
               for (int i = 0; i < vArray.size(); i++)
               {
                  TagEntry tag = vArray.getElement(i).<TagEntry>read(TagEntry.class);
                  // Only each entry's tagId is kept; the TreeSet drops duplicates and keeps the
                  // ids sorted.
                  trapLine.tags.add(Long.valueOf(tag.tagId));
               }
         }
         return trapLine;
      }
   }

   public static final class TrapLineWriter extends Serializer
   {
      @Override
      public final void serialize(Object object,
                                  ValueWriter v) throws IOException
      {
         TrapLine trapLine = (TrapLine) object;
         v.beginObject();
         v.writeLongField("id", Long.valueOf(trapLine.id));
         v.writeStringField("localUuid", trapLine.localUuid);
         v.writeStringField("name", trapLine.mName);
         v.writeStringField("description", trapLine.description);
         {
            double value = trapLine.centerLatitude;
            v.writeIntField("centerLatitude", Integer.valueOf((Double.isNaN(value)) ? 0x7FFFFFFF : (int) Math.round(value)));
         }
         {
            double value = trapLine.centerLongitude;
            v.writeIntField("centerLongitude", Integer.valueOf((Double.isNaN(value)) ? 0x7FFFFFFF : (int) Math.round(value)));
         }
         v.writeBooleanField("isTrapsLocked", Boolean.valueOf(trapLine.trapsLocked));
         v.writeBooleanField("isImported", Boolean.FALSE);
         v.writeIntField("reviewStatus", Integer.valueOf(trapLine.reviewStatus));
         v.writeLongField("modifiedTime", trapLine.modifiedTime);
         v.writeArray("traps", trapLine.traps, Trap.class);
         ArrayList tags;
         {
            ArrayList<TagEntry> list;
            // An empty tag set is written as a null array rather than an empty one.
            if (trapLine.tags.isEmpty())
            {
               list = null;
            }
            else
            {
               // transform a tree set of Long into a list of TagEntry
               list = new ArrayList<TagEntry>();
               for (Long value : trapLine.tags)
               {
                  list.add(new TagEntry(value.longValue()));
               }
            }
            tags = list;
         }
         v.writeArray("tags", tags, TagEntry.class);
         // isExample is written only when true; the parser defaults it to false when absent, so
         // both forms read back the same.
         if (trapLine.example) v.writeBooleanField("isExample", Boolean.TRUE);
         v.endObject();
      }
   }

   // Falls back to the middle of the traps' longitude range and caches it.
   public final double getCenterLongitude()
   {
      // Returns the stored value unchanged when it is set or when there are no traps. Once a value
      // is computed it is never recomputed, even if the traps change.
      if (!Double.isNaN(centerLongitude) || traps == null || traps.size() <= 0) return centerLongitude;
      double min = Double.NaN;
      double max = Double.NaN;
      for (int i = 0; i < traps.size(); i++)
      {
         Trap trap = traps.get(i);
         // Type 0 traps and traps without a coordinate are left out of the range.
         if (trap.type != 0)
            if (!Double.isNaN(trap.centerLongitude))
            {
               if (Double.isNaN(min) || min > trap.centerLongitude) min = trap.centerLongitude;
               if (Double.isNaN(max) || max < trap.centerLongitude) max = trap.centerLongitude;
            }
      }
      // E.g. traps at 100 and 300 give 200; if no trap qualifies, the field stays NaN and NaN is
      // returned.
      if (!Double.isNaN(min) && !Double.isNaN(max)) centerLongitude = min / 2 + max / 2;
      return centerLongitude;
   }

   // Falls back to the middle of the traps' latitude range and caches it.
   public final double getCenterLatitude()
   {
      if (!Double.isNaN(centerLatitude) || traps == null || traps.size() <= 0) return centerLatitude;
      double min = Double.NaN;
      double max = Double.NaN;
      for (int i = 0; i < traps.size(); i++)
      {
         Trap trap = traps.get(i);
         if (trap.type != 0)
            if (!Double.isNaN(trap.centerLatitude))
            {
               if (Double.isNaN(min) || min > trap.centerLatitude) min = trap.centerLatitude;
               if (Double.isNaN(max) || max < trap.centerLatitude) max = trap.centerLatitude;
            }
      }
      if (!Double.isNaN(min) && !Double.isNaN(max)) centerLatitude = min / 2 + max / 2;
      return centerLatitude;
   }

   /**
    * Builds one box over both endpoints of every trap, seeded from the first trap's second
    * endpoint, then pads it. Returns null when traps is null or empty.
    */
   public final BoundingBox getBounds(double paddingKm)
   {
      BoundingBox result = null;
      if (traps != null)
      {
         for (int i = 0; i < traps.size(); i++)
         {
            Trap trap = traps.get(i);
            if (result == null) result = new BoundingBox(trap.boundsX2, trap.boundsY2);
            else result.include(trap.boundsX2, trap.boundsY2);
            result.include(trap.boundsX1, trap.boundsY1);
         }
         if (result != null) result.inflate(paddingKm);
      }
      return result;
   }

   private double getEffectiveCenterLongitude()
   {
      // The primary trap's center wins even when it is NaN, in which case distanceTo yields NaN.
      return (getPrimaryTrap() != null) ? getPrimaryTrap().centerLongitude : this.getCenterLongitude();
   }

   private double getEffectiveCenterLatitude()
   {
      return (getPrimaryTrap() != null) ? getPrimaryTrap().centerLatitude : this.getCenterLatitude();
   }

   public final int indexOfTrap(Trap trap)
   {
      int result;
      if (this.traps == null)
      {
         // With no list, only singleTrap is at index 0, compared by identity, so a null trap also
         // matches a null singleTrap.
         result = (trap == singleTrap) ? 0 : Integer.MAX_VALUE;
      }
      else
      {
         result = this.traps.indexOf(trap);
         // Not found is reported as Integer.MAX_VALUE rather than -1.
         if (result == -1) result = Integer.MAX_VALUE;
      }
      return result;
   }

   public final Trap getTrap(int position)
   {
      Trap result;
      if (this.traps == null)
      {
         result = (singleTrap != null && position == 0) ? singleTrap : null;
      }
      else
      {
         // Any position outside the list gives null instead of an exception.
         result = (position < 0 || position >= this.traps.size()) ? null : (this.traps.get(position));
      }
      return result;
   }

   public final Trap getPrimaryTrap()
   {
      // The first trap of type 1, 3 or 5 is cached in singleTrap; once it is set, the list is not
      // searched again.
      if (singleTrap == null && traps != null)
      {
         for (Trap trap : traps)
         {
            if (trap.type == 1 || trap.type == 3 || trap.type == 5)
            {
               singleTrap = trap;
               break;
            }
         }
      }
      return singleTrap;
   }

   public final List<Trap> getSortedSpecialTraps()
   {
      // Sorting happens only if some type 4 trap has a nonzero orderValue; otherwise null is
      // returned.
      boolean enabled = false;
      if (traps != null)
      {
         for (Trap trap : traps)
         {
            if (trap.type == 4 && 0 != trap.orderValue)
            {
               enabled = true;
               break;
            }
         }
      }
      List<Trap> list = null;
      if (enabled)
      {
         list = new ArrayList<Trap>();
         if (traps != null)
         {
            Iterator<Trap> i = traps.iterator();
            while (i.hasNext())
            {
               Trap trap = i.next();
               // Once sorting is enabled, every type 4 trap is included, even those with
               // orderValue 0.
               if (trap.type == 4) list.add(trap);
            }
         }
         // Collections.sort is stable, so traps with equal orderValue keep their list order.
         Collections.sort(list, new TrapLineOrderComparator());
      }
      return list;
   }

   public final boolean hasPrimaryTrap()
   {
      // Checks the same types as getPrimaryTrap, but scans the list each time and ignores the
      // singleTrap cache.
      if (traps != null)
         for (Trap trap : traps) if (trap.type == 1 || trap.type == 3 || trap.type == 5) return true;
      return false;
   }

   public final boolean hasSecondaryTrap()
   {
      if (traps != null)
         for (Trap trap : traps) if (trap.type == 2 || trap.type == 3) return true;
      return false;
   }

   public static final class TrapLineNameComparator implements Comparator
   {
      @Override
      public final int compare(Object o1, Object o2)
      {
         TrapLine a = (TrapLine) o1;
         TrapLine b = (TrapLine) o2;
         int result;
         // Example lines sort after all others; within each group, null names come first and the
         // rest compare case-insensitively.
         if (a.example && !b.example)
         {
            result = 1;
         }
         else if (!a.example && b.example)
         {
            result = -1;
         }
         else
         {
            result = (a.mName == null) ? ((b.mName == null) ? 0 : -1)
               : (b.mName == null) ? 1 : a.mName.compareToIgnoreCase(b.mName);
         }
         return result;
      }
   }

   static final class TrapLineOrderComparator implements Comparator
   {
      @Override
      public final int compare(Object objA, Object objB)
      {
         Trap a = (Trap) objA;
         Trap b = (Trap) objB;
         // Orders traps ascending by orderValue, e.g. 2 before 5.
         return a.orderValue - b.orderValue;
      }
   }

   public static final class DistanceComparator implements Comparator
   {
      @Override
      public final int compare(Object o1, Object o2)
      {
         TrapLine a = (TrapLine) o1;
         TrapLine b = (TrapLine) o2;
         // Lines whose distance is NaN sort after all others, since Double.compare orders NaN
         // above every number.
         return Double.compare(a.distanceTo(latitude, longitude), b.distanceTo(latitude, longitude));
      }

      DistanceComparator(double latitude, double longitude)
      {
         this.latitude = latitude;
         this.longitude = longitude;
      }

      private double latitude;
      private double longitude;
   }

   public static TrapLine copy(TrapLine trapLine)
   {
      // The copy keeps the default id, uuid, NaN center, review status and modified time, and
      // trapsLocked is cleared; only name, description, traps and tags carry over.
      TrapLine result = new TrapLine();
      result.mName = trapLine.mName;
      result.description = trapLine.description;
      result.trapsLocked = false;
      if (trapLine.traps != null)
         for (Trap trap : trapLine.traps)
         {
            // Each trap is copied through copyFrom, which also normalizes its bearing and rebuilds
            // its bounds.
            Trap copy = new Trap().copyFrom(trap);
            if (result.traps == null) result.traps = new ArrayList<Trap>();
            result.traps.add(copy);
         }
      result.tags.addAll(trapLine.tags);
      return result;
   }

   // Returns distance in meters.
   public final double distanceTo(double latitude,
                                  double longitude)
   {
      // Both points are scaled into GeoCoordinate units; the result is the GeoCoordinate distance
      // times 6371000, or NaN if either point has a NaN coordinate.
      GeoCoordinate c1 = new GeoCoordinate((Double.isNaN(latitude)) ? Double.NaN : latitude / 343774677.0785,
                                           (Double.isNaN(longitude)) ? Double.NaN : longitude / 343774677.0785);
      double effectiveLatitude = getEffectiveCenterLatitude();
      double effectiveLongitude = getEffectiveCenterLongitude();
      GeoCoordinate c2 = new GeoCoordinate((Double.isNaN(effectiveLatitude)) ? Double.NaN : effectiveLatitude / 343774677.0785,
                                           (Double.isNaN(effectiveLongitude)) ? Double.NaN : effectiveLongitude / 343774677.0785);
      return (!Double.isNaN(c1.latitude) && !Double.isNaN(c1.longitude) && !Double.isNaN(c2.latitude) && !Double.isNaN(c2.longitude)) ?
         c1.distanceTo(c2) * 6371000 : Double.NaN;
   }
}
