/*
 * Pairs a track id with an optional in-memory TrapLine so a selection can be passed around and
 * stored. The factories choose which id to use, and the nested writer and parser store the
 * selection as an object with an optional "track" field and a required "id" field.
 */
package app.core;

import java.io.IOException;

public class TrackSelection
{
   public long trackId;

   public TrapLine track;

   public TrackSelection()
   {
      // Long.MAX_VALUE is the no-selection id: TrapLine.isValidId rejects it, and
      // TrapLineSelector.setSelection treats it as a cleared selection.
      this(0x7FFFFFFFFFFFFFFFL, null);
   }

   public static TrackSelection ofId (long trackId)
   {
      return new TrackSelection(trackId, null);
   }

   public static TrackSelection ofTrapLine(TrapLine trapLine)
   {
      return new TrackSelection(trapLine.id, trapLine);
   }

   public static TrackSelection ofUnsaved(TrapLine trapLine)
   {
      TrackSelection selection;
      // A saved line is selected by its id alone. Otherwise a copy is carried with its own id
      // reset to the unsaved marker, and the selection id is set to Long.MAX_VALUE - 1, which
      // setSelection resolves from the carried track.
      if (isSaved(trapLine))
      {
         selection = ofId(trapLine.id);
      }
      else
      {
         trapLine = TrapLine.copy(trapLine);
         trapLine.id = 0x7FFFFFFFFFFFFFFFL;
         selection = new TrackSelection(0x7FFFFFFFFFFFFFFEL, trapLine);
      }
      return selection;
   }

   private static boolean isSaved(TrapLine trapLine)
   {
      return TrapLine.isValidId(trapLine.id) && trapLine.reviewStatus != 1 &&
         trapLine.reviewStatus != 3;
   }

   public static final class TrackSelectionWriter extends Serializer
   {
      @Override
      public final void serialize(Object object, ValueWriter v) throws IOException
      {
         TrackSelection trackSelection = (TrackSelection) object;
         v.beginObject();
         v.writeObjectField("track", trackSelection.track, TrapLine.class);
         v.writeLongField("id", Long.valueOf(trackSelection.trackId));
         v.endObject();
      }
   }

   public static final class TrackSelectionParser extends Deserializer
   {
      @Override
      public final Object deserialize(ValueReader v) throws IOException
      {
         TrackSelection trackSelection = new TrackSelection();
         if (v.has("track"))
            trackSelection.track = v.getChild("track").<TrapLine>read(TrapLine.class);
         trackSelection.trackId = v.getChild("id").getLong();
         return trackSelection;
      }
   }

   private TrackSelection(long id, TrapLine track)
   {
      this.trackId = id;
      this.track = track;
   }
}
