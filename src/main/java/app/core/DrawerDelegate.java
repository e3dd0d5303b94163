package app.core;

/**
 * What a DrawerListView shows: the items by id, the drawer (gauge layer) of each, the bounds of
 * each from the layout, whether edit mode is on, and the action of each item's edit button.
 */
public interface DrawerDelegate extends ScreenControl {
    boolean hasItem(int id);

    int getItemId(int index);

    boolean isEditMode();

    ViewLayer getDrawer(int id);

    Action2 getMenuItem(int id);
}
