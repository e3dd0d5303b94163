/*
 * Binds the rows of a FileListSource into a RecyclerView and gives each row one of three layouts
 * based on the source's view type: 0 is a file, 2 is a group, and any other value is an empty
 * placeholder. On each bind the adapter asks the source for a ThumbnailItem, passing the holder as
 * its ItemCallback, attaches the button listeners and then fills the views through
 * onLoadStateChanged. For a file row that method cancels pending loads and sets the texts, then
 * shows a folder icon, subscribes to a viewport load or fades in a loaded bitmap. The secondary
 * and play callbacks build popup menus from the item's actions, using themedContext.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrinia.pro.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that binds file and group thumbnail items to a list view.
 */
public final class FileThumbnailAdapter extends RecyclerView.Adapter
{
	/**
	 * Popup menus are shown with this wrapper, so they take the app theme rather than the theme of
	 * the caller's context.
	 */
	final Context themedContext;
	
	private final FileListSource source;
	private final LayoutInflater inflater;
	/**
	 * Read only in onCreateViewHolder for view type 0, where it picks the compact file layout.
	 */
	private boolean small;
	
	
	/**
	 * Create the adapter with a {@link Context}, a {@link RecyclerView} to connect to and a
	 * {@link FileListSource} to get the data from.
	 *
	 * <p>The <code>small</code> flag selects the small item layout for files.</p>
	 */
	public FileThumbnailAdapter(Context context, RecyclerView listView, FileListSource source, boolean small)
	{
		this.source = source;
		this.inflater = LayoutInflater.from(context);
		this.themedContext = new ContextThemeWrapper(context, R.style.Theme_ValriNia);
		this.small = small;
		
		//set up recycler view defaults
		listView.addItemDecoration(new ItemListener(context));
		listView.setLayoutManager(new LinearLayoutManager(context));
		listView.setAdapter(this);
	}
	
	/** RecyclerView: Returns number of items. */
	@Override public final int getItemCount()
	{
		return source.getItemCount();
	}
	
	/** RecyclerView: Returns type of item. */
	@Override public final int getItemViewType(int position)
	{
		return source.getItemViewType(position);
	}
	
	/** RecyclerView: Creates a holder for the right type of item view. */
	@Override public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final ViewHolder holder;
		switch(viewType)
		{
		case 0:
			if(small)
				holder = new ViewHolder(inflater.inflate(R.layout.view_thumbnail_file_small, parent, false), viewType);
			else
				holder = new ViewHolder(inflater.inflate(R.layout.view_thumbnail_file, parent, false), viewType);
			break;
		
		case 2:
			holder = new ViewHolder(inflater.inflate(R.layout.view_thumbnail_group, parent, false), viewType);
			break;
		
		// Any type other than 0 and 2, for example 1, gets the empty layout and a holder whose
		// view fields all stay null.
		default:
			holder = new ViewHolder(inflater.inflate(R.layout.view_thumbnail_empty, parent, false), viewType);
			break;
		}
		return holder;
	}
	
	/** RecyclerView: Binds an item view to an adapter holder. */
	@Override public final void onBindViewHolder(RecyclerView.ViewHolder h, int position)
	{
		// Every holder here comes from onCreateViewHolder, so the cast holds.
		ViewHolder holder = (ViewHolder)h;
		// The item is replaced on every bind, and the holder becomes its callback, so listeners
		// that read item always act on the row currently shown.
		holder.item = source.createViewHolder(position, holder);
		// A recycled holder may still show the previous row's bitmap, and resetting the flag makes
		// onLoadStateChanged clear it and start a fresh load.
		holder.imageLoaded = false;
		// Placeholder rows get no listeners, because their buttons were never looked up.
		switch(holder.viewType)
		{
		case 0:
			holder.channelButton.setOnClickListener(new ClickListenerAdapter(holder.item.getChannelAction()));
			holder.overflowButton.setOnClickListener(new ClickListenerAdapter(holder.item.getOverflowAction()));
			break;
		
		case 2:
			holder.overflowButton.setOnClickListener(new ClickListenerAdapter(holder.item.getOverflowAction()));
			break;
		}
		holder.onLoadStateChanged();
	}
	
	
	
	
	/**
	 * Looks up only the views of its own layout, so fields that belong to the other type stay
	 * null.
	 */
	final class ViewHolder extends RecyclerView.ViewHolder implements ThumbnailItem.ItemCallback
	{
		private TextView titleText;
		private TextView fileInfoText;
		private TextView linkedText;
		private TextView descriptionText;
		TextView thumbnailText;
		TextView overlaidThumbnailText;
		View overflowButton;
		private View expandIcon;
		ImageButton channelButton;
		ImageView thumbnailImage;
		
		int viewType;
		/**
		 * Holds the viewport subscription, while bitmapLoad holds the image subscription, and each
		 * one is cancelled before it is replaced.
		 */
		private CancelHandle2 thumbnailLoad;
		private CancelHandle2 bitmapLoad;
		public ThumbnailItem item;
		/**
		 * Becomes true once a bitmap or the folder icon is shown, so later state changes keep the
		 * image instead of clearing and reloading it.
		 */
		boolean imageLoaded;
		
		
		/** Creates a view holder. */
		public ViewHolder(View view, int type)
		{
			super(view);
			
			viewType = type;
			switch(type)
			{
			case 0:
				titleText = (TextView)view.findViewById(R.id.title_text);
				fileInfoText = (TextView)view.findViewById(R.id.file_info_text);
				linkedText = (TextView)view.findViewById(R.id.linked_text);
				thumbnailText = (TextView)view.findViewById(R.id.thumbnail_text);
				overlaidThumbnailText = (TextView)view.findViewById(R.id.overlaid_thumbnail_text);
				overflowButton = view.findViewById(R.id.overflow_button);
				channelButton = (ImageButton)view.findViewById(R.id.channel_button);
				thumbnailImage = (ImageView)view.findViewById(R.id.thumbnail_image);
				
				// The listener is set once at creation, but it reads the current item field, so it
				// keeps working after rebinding.
				view.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						item.select();
					}
				});
				break;
				
			case 2:
				titleText = (TextView)view.findViewById(R.id.title_text);
				descriptionText = (TextView)view.findViewById(R.id.description_text);
				expandIcon = view.findViewById(R.id.expand_icon);
				overflowButton = view.findViewById(R.id.overflow_button);
				view.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v)
					{
						item.select();
					}
				});
				break;
			}
		}
		
		
		//=========================================================================================
		@Override public void onLoadStateChanged()
		{
			// Only types 0 and 2 are filled, and a placeholder row ignores state changes.
			switch(viewType)
			{
			case 0:
				item.refresh();
				
				//clear image and text if image wasn't loaded yet 
				if(!imageLoaded)
				{
					//recycle old bitmap
					Drawable d = thumbnailImage.getDrawable();
					if(d instanceof BitmapDrawable)
					{
						Bitmap b = ((BitmapDrawable)d).getBitmap();
						if(b != null)
							b.recycle();
						
						//clear image to avoid re-use
						thumbnailImage.setImageBitmap(null);
					}
					
					//cancel thumbnail load
					if(bitmapLoad != null)
					{
						bitmapLoad.cancel();
						bitmapLoad = null;
					}
					
					//hide image and overlay, show thumbnail text
					thumbnailImage.clearAnimation();
					// The image starts fully transparent so the fade-in below runs from 0 to 1,
					// and until then the plain thumbnail text shows.
					thumbnailImage.setAlpha(0.0f);
					thumbnailText.setAlpha(1.0f);
					overlaidThumbnailText.setAlpha(0.0f);
				}
				//cancel viewport load
				if(thumbnailLoad != null)
				{
					// This is cancelled on every call, even when the image is already loaded,
					// because a viewport item subscribes again below each time.
					thumbnailLoad.cancel();
					thumbnailLoad = null;
				}
				
				//bind actions and icons
				ViewBinder.bind(channelButton, item.getChannelAction());
				channelButton.setImageResource(iconForLooks(item.getChannelIcon()));
				ViewBinder.bind(overflowButton, item.getOverflowAction());
				
				//populate texts, show extra text only if available
				titleText.setText(item.getTitle());
				String thumbnailTitle = item.getThumbnailText(false);
				thumbnailText.setText(thumbnailTitle);
				overlaidThumbnailText.setText(thumbnailTitle);
				{
					TextView v = fileInfoText;
					String text = item.getFileInfo();
					// A null text hides the line with GONE, so the row collapses instead of
					// leaving a blank gap.
					if(text != null)
					{
						v.setText(text);
						v.setVisibility(View.VISIBLE);
					}
					else
					{
						v.setVisibility(View.GONE);
					}
				}{
					TextView v = linkedText;
					String text = item.getLinkedText();
					if(text != null)
					{
						v.setText(text);
						v.setVisibility(View.VISIBLE);
					}
					else
					{
						v.setVisibility(View.GONE);
					}
				}
				
				//set rotation
				thumbnailImage.setRotation(item.getRotation());
				
				//show overlay if one is present and image was already loaded 
				overlaidThumbnailText.setAlpha((item.hasOverlay() && imageLoaded ? 1.0f : 0.0f));
				
				// Exactly one source is used, checked in order: folder, then viewport, then image.
				if(item.isFolder())
				{
					//make image show folder icon
					thumbnailImage.setScaleType(ImageView.ScaleType.CENTER);
					thumbnailImage.setAlpha(0.5f);
					thumbnailImage.setImageResource(R.drawable.folder_black_32dp);
					// Marking the folder icon as loaded keeps the next call from recycling and
					// clearing it.
					imageLoaded = true;
				}
				else if(item.hasViewport())
				{
					//load viewport state and pass it to the item
					thumbnailLoad = item.getViewportLoader().subscribe(new Task.ResultCallback<ViewportState>() {
						@Override public void onResult(ViewportState result, Exception error)
						{
							// A null result, for example after an error, leaves the item's
							// viewport unchanged.
							if(result != null)
								item.setViewport(result);
						}
					});
				}
				else if(item.hasImage())
				{
					//load image unless it was already loaded
					if(!imageLoaded)
					{
						Task<PixelBuffer> loader = item.getImageLoader(); 
						// With no loader nothing is subscribed, and the row keeps showing its
						// thumbnail text.
						if(loader != null)
						{
							bitmapLoad = loader.subscribe(new Task.ResultCallback<PixelBuffer>() {
								@Override public void onResult(PixelBuffer result, Exception error)
								{
									if(result != null)
									{
										//fade in loaded thumbnail
										thumbnailImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
										thumbnailImage.setImageBitmap(((BitmapWrapper)result).bitmap);
										thumbnailImage.setRotation(item.getRotation());
										thumbnailImage.animate().alpha(1.0f).setDuration(250).start();
										thumbnailText.animate().alpha(0.0f).setDuration(250).start();
										if(item.hasOverlay())
											overlaidThumbnailText.animate().alpha(1.0f).setDuration(250).start();
										imageLoaded = true;
									}
									else
									{
										// On failure the text switches to the item's alternate
										// thumbnail text, and imageLoaded stays false, so the next
										// state change tries the load again.
										thumbnailText.setText(item.getThumbnailText(true));
									}
								} });
						}
					}
					else
					{
						//only update the rotation
						thumbnailImage.setRotation(item.getRotation());
					}
				}
				break;
				
			case 2:
				titleText.setText(item.getGroupTitle());
				descriptionText.setText(item.getDescription());
				// The expand icon turns 180 degrees when expanded and back to 0 when collapsed,
				// animated over 250 ms.
				expandIcon.animate().rotation((item.isExpanded() ? 180.0f : 0.0f)).setDuration(250).start();
				ViewBinder.bind(overflowButton, item.getOverflowAction());
				break;
			}
		}
		
		
		//=========================================================================================
		private int iconForLooks(int looks)
		{
			// Maps the channel value to an icon: 1 gives the "two" icon and 2 gives the "3" icon,
			// while 0 and any other value, for example 5, give the "one" icon.
			int icon;
			switch(looks)
			{
			case 1: icon = R.drawable.ic_looks_two_black_24dp; break;
			case 2: icon = R.drawable.ic_looks_3_black_24dp; break;
			case 0: default: icon = R.drawable.ic_looks_one_black_24dp; break;
			}
			return icon;
		}
		
		
		//=========================================================================================
		@Override public void onSecondary(Object anchor)
		{
			// Builds a fixed list of eleven entries in a fixed order, each paired with its icon
			// and label and bound to one action from the item's ActionProvider.
			List<PopupMenus.PopupMenuItem> list = new ArrayList<PopupMenus.PopupMenuItem>();
			
			ActionProvider p = item.getActions();
			{
				CheckableItem2 a = p.getActionOne();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.video_black_24dp, R.string.menu_connect_camera, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionFive();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.video_off_black_24dp, R.string.menu_disconnect_camera, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionEight();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.ic_file_download_black_24dp, R.string.menu_download_location, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionFour();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.ic_file_download_black_24dp, R.string.menu_download, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionSix();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.ic_clear_black_24dp, R.string.menu_cancel_download, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionNine();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.ic_rotate_right_black_24dp, R.string.menu_rotate_video, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionEleven();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.action_link_intact_black_24dp, R.string.menu_link_after, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionTen();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.rename_black_24dp, R.string.menu_rename, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionTwo();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.action_link_broken_black_24dp, R.string.menu_unlink, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionSeven();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.ic_delete_black_24dp, R.string.menu_delete, null, true, true, false, a));
			}{
				CheckableItem2 a = p.getActionThree();
				list.add(new PopupMenus.PopupMenuItem(R.drawable.search_black_24dp, R.string.menu_resolve_name, null, true, true, false, a));
			}
			// The anchor must be a View, because it is cast before showing the menu.
			PopupMenus.showMenu(themedContext, (View)anchor, list, true, null);
		}
		
		
		//=========================================================================================
		@Override public void onPlay(Object anchor)
		{
			// Builds three entries from factory indexes 0, 1 and 2, with zero icon and text ids
			// and all flags false, so each entry carries only its action.
			List<PopupMenus.PopupMenuItem> list = new ArrayList<PopupMenus.PopupMenuItem>();

			Factory factory = item.getActionFactory();
			{
				CheckableItem2 a = factory.create(0);
				list.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false, a));
			}{
				CheckableItem2 a = factory.create(1);
				list.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false, a));
			}{
				CheckableItem2 a = factory.create(2);
				list.add(new PopupMenus.PopupMenuItem(0, 0, null, false, false, false, a));
			}
			PopupMenus.showMenu(themedContext, (View)anchor, list, true, null);
		}
	}
}
