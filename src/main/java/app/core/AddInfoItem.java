/*
 * List item that adds an info record to a vehicle screen. Its start icon hands the screen editor
 * arguments with no record, so originalInfoId is 0, along with the group's info ids already in
 * use. onAction takes event 16, whose "info" and "originalInfoId" keys are the ones
 * ConfirmClickListener writes, and stores the record in the vehicle profile, persisting it only
 * for a local screen.
 */
package app.core;

public final class AddInfoItem extends ListItem {
    final VehicleScreen parent;
    final ChannelRegistry group;

    public AddInfoItem(VehicleScreen parent, ChannelRegistry group) {
        super(3, 0, 0);
        this.parent = parent;
        this.group = group;
    }

    @Override
    public final String getTitle() {
        return parent.appContext.getPrefs().getString(10, 3405, "");
    }

    @Override
    public final Action2 getStartIcon() {
        var item = this;
        return  new Action2() {
            @Override
            public final void execute(Object arg) {
                item.parent.screen.removePreference(InfoEditorPage.createArguments(item.parent.appContext, null, item.group.infoById.keySet()));
            }
        };
    }

    @Override
    public final boolean onAction(KeyValueStore result, int eventKey) {
        boolean handled;
        if (eventKey == 16) {
            InfoRecord info = this.parent.appContext.getFileHelper().createResult().fromJson(result.getString("info"), InfoRecord.class);
            int originalInfoId = result.getInt("originalInfoId");
            if (info != null) {
                VehicleScreen parent = this.parent;
                if (info.infoId != 0) {
                    // When an edit changed the id, the old key must be removed or the profile
                    // would hold both entries; new records carry 0 and remove nothing.
                    if (originalInfoId != 0)
                        parent.vehicleProfile.infoById.remove(Integer.valueOf(originalInfoId));
                    parent.vehicleProfile.infoById.put(info.infoId, info);
                    parent.rebuildItems();
                    parent.listener2.onItemsChanged();
                    if (parent.isLocal) {
                        parent.appContext.profileStore.update(parent.vehicleProfile);
                        parent.appContext.profileStore.save();
                    }
                }
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
