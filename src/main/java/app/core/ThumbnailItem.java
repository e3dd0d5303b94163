package app.core;

/**
 * One row of a thumbnail list (FileThumbnailAdapter): a video file, a folder or a group of the
 * session's videos (FileRow), or an entry of the file browser (FileItem).
 */
public interface ThumbnailItem {
    /** The row's holder: the row asks it to bind again or to open a menu. */
    interface ItemCallback {
        void onLoadStateChanged();

        /** Opens the channel menu at the anchor view. */
        void onPlay(Object anchor);

        /** Opens the row's action menu at the anchor view. */
        void onSecondary(Object anchor);
    }

    void select();

    void refresh();

    Action2 getChannelAction();

    Action2 getOverflowAction();

    int getChannelIcon();

    String getTitle();

    String getThumbnailText(boolean failed);

    String getFileInfo();

    String getLinkedText();

    int getRotation();

    boolean hasOverlay();

    boolean isFolder();

    boolean hasViewport();

    Task<ViewportState> getViewportLoader();

    void setViewport(ViewportState viewport);

    boolean hasImage();

    Task<PixelBuffer> getImageLoader();

    String getGroupTitle();

    String getDescription();

    boolean isExpanded();

    ActionProvider getActions();

    Factory getActionFactory();
}
