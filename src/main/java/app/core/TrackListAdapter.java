/*
 * Shows a RecyclerView list whose count, row types and items all come from a BaseItem source. Type
 * 0 rows show a schedule name, the number of upcoming stops and an expand arrow. Type 1 rows show
 * a stop's name, distance, route names, address and two status icons. On binding, the holder takes
 * the item and the item points back at the holder through selectedLine, so onStopChanged can
 * refresh the row. A click passes the item to its owner's handleEvent.
 */
package app.core;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.TrackTabsPresenter.Tab;
import com.valrinia.pro.R;

public final class TrackListAdapter extends RecyclerView.Adapter {
   /**
    * Only the views of its own type are looked up; the others stay null, so onStopChanged must
    * switch on the same viewType.
    */
   public static final class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, TrackItem.Listener {
      private final int viewType;
      TrackItem track;
      private TextView nameView;
      private TextView distanceView;
      private TextView tagsView;
      private TextView descriptionView;
      private ImageView memoryIcon;
      private ImageView cloudIcon;
      private TextView tagItemNameView;
      private TextView tagItemCountView;
      private ImageView expandIcon;

      public ViewHolder(View view, int viewType) {
         super(view);
         this.viewType = viewType;
         // Any other type looks up no views.
         switch(viewType) {
         case 0:
            this.expandIcon = (ImageView)view.findViewById(R.id.expand_icon);
            this.tagItemNameView = (TextView)view.findViewById(R.id.track_list_tagitem_name);
            this.tagItemCountView = (TextView)view.findViewById(R.id.track_list_tagitem_count);
            break;
         case 1:
            this.nameView = (TextView)view.findViewById(R.id.track_list_item_name);
            this.distanceView = (TextView)view.findViewById(R.id.track_list_item_distance);
            this.tagsView = (TextView)view.findViewById(R.id.track_list_item_tags);
            this.descriptionView = (TextView)view.findViewById(R.id.track_list_item_description);
            this.memoryIcon = (ImageView)view.findViewById(R.id.track_list_item_memory_icon);
            this.cloudIcon = (ImageView)view.findViewById(R.id.track_list_item_cloud_icon);
         }

         view.setOnClickListener(this);
      }

      @Override
      public final void onClick(View view) {
         // track is set in onBindViewHolder, so a click relies on the holder having been bound.
         this.track.owner.handleEvent(this.track);
      }

      /**
       * Refills every view of this row from track. It is called on each bind, and as the item's
       * listener whenever the item reports a change.
       */
      @Override
      public final void onStopChanged() {
         boolean showCloud = true;
         switch(this.viewType) {
         case 0:
            this.tagItemNameView.setText(this.track.schedule.mName != null?this.track.schedule.mName:"");
            this.tagItemCountView.setText(Integer.toString(this.track.upcomingStops.size()));
            // The arrow animates to 180 degrees while the item is selected and back to 0
            // otherwise.
            this.expandIcon.animate().rotation(this.track.selected?180.0F:0.0F);
            break;
         case 1:
            this.nameView.setText(this.track.stop.mName != null?this.track.stop.mName:"");
            this.distanceView.setText(this.track.getDistanceText());
            this.tagsView.setText(this.track.getRouteNames());
            this.descriptionView.setText(this.track.getAddress());
            this.memoryIcon.setVisibility(this.track.isLibraryStop()?View.VISIBLE:View.GONE);
            // The cloud icon shows only outside the Library tab and when TrapLine.isValidId
            // accepts the stop id; the initial true set above is always replaced here.
            if(this.track.owner.getType() != Tab.Library && TrapLine.isValidId(this.track.stop.id)) {
               showCloud = true;
            } else {
               showCloud = false;
            }

            ImageView cloudIcon = this.cloudIcon;
            int visibility;
            if(showCloud) {
               visibility = View.VISIBLE;
            } else {
               visibility = View.GONE;
            }

            cloudIcon.setVisibility(visibility);
         }

      }
   }

   private final LayoutInflater inflater;
   private final BaseItem source;
   /** Tells the list of changes (the tab fragments forward the presenter's change events here). */
   public final Observable observable = new Observable();

   /**
    * Forwards change notifications to the enclosing adapter.
    */
   public final class Observable {
      public final void notifyChanged() {
         notifyDataSetChanged();
      }

      public final void notifyItemRangeInserted(int positionStart, int itemCount) {
         TrackListAdapter.this.notifyItemRangeInserted(positionStart, itemCount);
      }

      public final void notifyItemRangeRemoved(int positionStart, int itemCount) {
         TrackListAdapter.this.notifyItemRangeRemoved(positionStart, itemCount);
      }
   }

   public TrackListAdapter(Context context, BaseItem source) {
      this.inflater = LayoutInflater.from(context);
      this.source = source;
   }

   @Override
   public final int getItemCount() {
      return this.source.getItemCount();
   }

   @Override
   public final int getItemViewType(int position) {
      return this.source.getItemType(position);
   }

   @Override
   public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // resource stays 0 for types other than 0 and 1, so no view is inflated and no holder is
      // built.
      int resource = 0;
      View view = null;
      switch(viewType) {
      case 0:
         resource = R.layout.view_tracklist_tagitem;
         break;
      case 1:
         resource = R.layout.view_tracklist_item;
      }

      ViewHolder holder = null;
      if(resource != 0) {
         // attachToRoot is false because RecyclerView attaches the row itself.
         view = this.inflater.inflate(resource, parent, false);
         holder = new ViewHolder(view, viewType);
      }

      return holder;
   }

   @Override
   public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ViewHolder t = (ViewHolder)holder;
      // The item is linked back to this holder before the views are filled.
      t.track = this.source.getItem(position);
      t.track.selectedLine = t;
      t.onStopChanged();
   }
}
