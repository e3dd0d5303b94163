package app.core;

/**
 * The rows of a thumbnail list (FileThumbnailAdapter): how many, of which view type, and the row
 * for a position bound to its holder.
 */
public interface FileListSource {
    int getItemCount();

    int getItemViewType(int position);

    ThumbnailItem createViewHolder(int position, ThumbnailItem.ItemCallback callback);
}
