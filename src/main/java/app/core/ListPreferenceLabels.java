/*
 * Choice adapter over a ListPreference that exposes the owner's labels and selected index. On
 * selection it stores the index, saves the id and the chosen value as JSON, then closes via the
 * owner's callback.
 */
package app.core;

import java.util.List;

public final class ListPreferenceLabels extends ChoiceField {
    private ListPreference owner;

    public ListPreferenceLabels(ListPreference owner) {
        this.owner = owner;
    }

    @Override
    public final List<String> getLabels() {
        return this.owner.labels;
    }

    @Override
    public final int getCount() {
        return this.owner.selectedIndex;
    }

    @Override
    public final void select(int choiceIndex) {
        this.owner.selectedIndex = choiceIndex;
        KeyValueStore state = this.owner.host.createEmptyBundleHolder();
        state.putString("id", this.owner.id);
        // values.get throws if choiceIndex falls outside the values list, and nothing has been
        // saved at that point.
        state.putString("currentValue", this.owner.host.getFileHelper().createResult().toJson(this.owner.values.get(this.owner.selectedIndex), DeviceChannel.class));
        this.owner.callback.save(state);
        this.owner.callback.close();
    }
}
