/*
 * List row that opens the channel editor for one mode and stores the channel the editor returns.
 * The start icon opens the editor through the parent screen's navigator, passing a blank
 * DeviceInfo2 for the mode and the channel ids the profile already holds. When the editor
 * finishes, onAction decodes the saved channel JSON and hands it to VehicleScreen.saveChannel,
 * which updates the profile and rebuilds the list.
 */
package app.core;

public final class ChannelItem extends ListItem {
	final AppContext app;
	final int labelId;
	final ChannelRegistry profile;
	final VehicleScreen parent;

	@Override
	public final String getTitle() {		
		final FormatSettings2 strings = app.getPrefs();			
		final String label = app.getLocaleFormatter().getModeName(labelId);
		return String.format(strings.getString(10, 3406, ""), label);
	}


	@Override
	public final Action2 getStartIcon() {		
		return new Action2() {
			@Override
			public final void execute(final Object parameter) {	    			
				parent.screen.showList(ChannelEditorPresenter.createArguments(app, new DeviceInfo2(labelId), profile.getChannelIds(labelId, false), false));
			}

		};
	}
	@Override
	public final boolean onAction(final KeyValueStore value, final int resultCode) {
		boolean result = false;
		if (resultCode == 12) {
			final int originalChannelId = value.getInt("originalChannelId");

			final DeviceInfo2 newChannel = parent.appContext.getFileHelper().createResult().fromJson(value.getString("savedChannel"), DeviceInfo2.class);
			// Result code 12 counts as handled even when the JSON decodes to null; any other code
			// returns false.
			result = true;
			if (newChannel != null) {
				parent.saveChannel(originalChannelId, newChannel);
			}

		}
		return result;

	}


	public ChannelItem(final VehicleScreen parent2, final int groupId, final ChannelRegistry profile2, final int labelId2) {
		super(3, groupId, Integer.MAX_VALUE);
		app = parent2.appContext;
		labelId = labelId2;
		profile = profile2;
		parent = parent2;
	}
}
