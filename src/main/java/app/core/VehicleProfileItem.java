/*
 * Presents one vehicle profile as a list row through the presenter. Title and subtitle are
 * formatted once at construction, while the check mark, the delete icon's visibility and isEnabled
 * compare the store's current profile with this row's profile by localUuid. Checking the row makes
 * its profile current and refreshes the list, the end icon asks before deleting, and the start
 * icon opens the profile's screen.
 */
package app.core;

public final class VehicleProfileItem extends ListItem {
    private final String subtitle;
    final String title;
    final ChannelRegistry profile;
    final ShareTask presenter;
    VehicleProfileStore profileStore;

    @Override
    public final boolean isEnabled() {
        // The localUuid values are compared with ==, that is by reference, so only the same string
        // instance counts as current.
        return profileStore.getCurrentProfile().localUuid == profile.localUuid;
    }

    public VehicleProfileItem(ShareTask presenter, ChannelRegistry profile, int item) {
        super(14, 0, item);
        this.presenter = presenter;
        this.profile = profile;
        title = this.presenter.getSessionInfo().getLocaleFormatter().getVehicleText(this.profile);
        // Computed once here, so later changes to the profile's info or the formatter are not
        // reflected until a new item is built.
        subtitle = this.presenter.getSessionInfo().getLocaleFormatter().getValueText(this.profile.infoById.get(Integer.valueOf(8)));
        // set profile store
        profileStore = presenter.getSessionInfo().profileStore;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final String getSubtitle() {
        return subtitle;
    }

    @Override
    public final CheckableItem getIcon() {
        final class ProfileCheckableItem extends CheckableItem {
            private VehicleProfileItem item;

            ProfileCheckableItem(VehicleProfileItem item) {
                this.item = item;
            }

            @Override
            public final boolean isChecked() {
                // checked when current
                return item.profileStore.getCurrentProfile().localUuid == item.profile.localUuid;
            }

            @Override
            public final void setChecked(boolean checked) {
                // The checked argument is not read: any call tries to make this profile current
                // and then refreshes the list.
                VehicleProfileItem VehicleProfileItem = this.item;
                VehicleProfileStore profileStore = VehicleProfileItem.profileStore;
                ChannelRegistry event = VehicleProfileItem.profile;
                // A profile with no localUuid leaves the stored setting unchanged, but the list
                // still refreshes.
                if (event.localUuid != null)
                    profileStore.context.settings.setString("vehicleProfileCurrentUuid", event.localUuid);
                VehicleProfileItem.presenter.refreshItems();
            }

            @Override
            public final boolean isEnabled() {
                return true;
            }
        }
        return new ProfileCheckableItem(this);
    }

    @Override
    public final Action2 getEndIcon() {
        final class DeleteAction extends Action2 implements HomeNavigator.Callback {
            private VehicleProfileItem item;

            DeleteAction(VehicleProfileItem item) {
                this.item = item;
            }

            @Override
            public final boolean isVisible() {
                // visible when profile not current
                // Hidden for the current profile, so the active profile cannot be deleted from its
                // row.
                return item.profileStore.getCurrentProfile().localUuid != item.profile.localUuid;
            }

            @Override
            public final void execute(Object argument) {
                DeleteAction deleteAction = this;
                // The dialog title and message come from prefs strings, the message formatted with
                // this row's title; this action is passed as the HomeNavigator callback, whose
                // run2 performs the deletion.
                item.presenter.screen.askChoice(item.presenter.getSessionInfo().getPrefs().getString(10, 3501, ""), String.format(item.presenter
                        .getSessionInfo().getPrefs().getString(10, 3502, ""), item.title), deleteAction);
            }

            @Override
            public final void run2() {
                // Removal comes before save so the saved store no longer holds the profile; the
                // row is dropped from the list last.
                item.profileStore.remove(item.profile.localUuid);
                item.profileStore.save();
                item.presenter.removeItem(item);
            }
        }
        return new DeleteAction(this);
    }

    @Override
    public final Action2 getStartIcon() {
        final class ProfileAction extends Action2 {
            private VehicleProfileItem item;

            ProfileAction(VehicleProfileItem item) {
                this.item = item;
            }

            @Override
            public final void execute(Object argument) {
                // Opens the profile's vehicle screen with arguments built from the session, this
                // profile and true.
                item.presenter.screen.showSwitch(VehicleScreen.createArguments(item.presenter.getSessionInfo(), item.profile, true));
            }
        }
        return new ProfileAction(this);
    }
}
