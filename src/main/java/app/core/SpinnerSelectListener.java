/*
 * Type picker over the editor's availableIds, labelled by string kind 13 in the same sorted order.
 * getCount gives the position of the current id, or 0 when it is absent, and select stores the
 * chosen id and notifies the editor.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public final class SpinnerSelectListener extends ChoiceField {
    private InfoEditorPage owner;

    public SpinnerSelectListener(InfoEditorPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        for (int infoId : owner.availableIds)
            labels.add(owner.host.getPrefs().getString(13, infoId, ""));
        return labels;
    }

    @Override
    public final int getCount() {
        return Math.max(0, owner.availableIds.indexOf(Integer.valueOf(owner.info.infoId)));
    }

    @Override
    public final void select(int index) {
        owner.info.infoId = (owner.availableIds.get(index));
        owner.changeListener.onChanged();
    }

    @Override
    public final boolean isEnabled() {
        boolean flag;

        // Disabled only for id 8, so a record of that type keeps its type.
        switch (owner.info.infoId) {
            case 8:
                flag = true;
                break;
            default:
                flag = false;
                break;
        }

        return !flag;
    }
}
