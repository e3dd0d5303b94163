/*
 * Editor page for one info record. createArguments packs the original id (0 for a new record), the
 * record as JSON and the ids already in use. restoreState rebuilds the record, the list of ids the
 * user may pick and the value picker, while saveState keeps only the record, so the other fields
 * are always recomputed from the arguments. The type picker, value picker and text field all write
 * into the shared info record and then call changeListener, and ConfirmClickListener returns the
 * record to the caller.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class InfoEditorPage extends EditorPage {
    final HomeNavigator navigator;
    public final AppContext host;
    int originalInfoId;
    public InfoRecord info;
    public InfoPicker infoPicker;
    ArrayList<Integer> availableIds;
    ChangeListener changeListener;

    public InfoEditorPage(AppContext host, HomeNavigator navigator, ChangeListener changeListener) {
        this.host = host;
        this.navigator = navigator;
        this.changeListener = changeListener;
    }

    @Override
    public final boolean restoreState(KeyValueStore props, KeyValueStore savedInstanceState) {
        // Saved state wins for the record itself, but originalInfoId and the used ids are always
        // read from props because saveState does not store them.
        KeyValueStore state = savedInstanceState != null ? savedInstanceState : props;
        originalInfoId = props.getInt("originalInfoId");
        Set<Integer> existingInfoIds = new HashSet<>(props.getIntList("existingInfoIds"));
        info = host.getFileHelper().createResult().fromJson(state.getString("info"), InfoRecord.class);
        if (info == null)
            info = new InfoRecord();
        availableIds = new ArrayList<>();
        // The original id stays pickable even though it is in the used set, so an edited record
        // can keep its type. Example: ids 1, 2 and 3 with 1 and 2 in use, while editing 2, leave 2
        // and 3.
        for (int infoId : host.getPrefs().getIds(13))
            if (originalInfoId == infoId || !existingInfoIds.contains(infoId))
                availableIds.add(infoId);
        // Sorted by the same display strings SpinnerSelectListener shows, so its labels and
        // indexes line up with this list.
        Collections.sort(availableIds, (a, b) -> host.getPrefs().getString(13, a, "").compareTo(host.getPrefs().getString(13, b, "")));
        infoPicker = new InfoPicker();
        return true;
    }

    @Override
    public final KeyValueStore saveState() {
        KeyValueStore props = host.createEmptyBundleHolder();
        props.putString("info", host.getFileHelper().createResult().toJson(info, InfoRecord.class));
        return props;
    }

    @Override
    public final void resume() {
        changeListener.onChanged();
    }

    /**
     * The action that hands the edited record back and closes the editor.
     */
    public final Action2 confirmClicks() {
        return new ConfirmClickListener(this);
    }

    /**
     * The choice of which information the record holds.
     */
    public final ChoiceField typePicker() {
        return new SpinnerSelectListener(this);
    }

    /**
     * The record's value as free text.
     */
    public final TextField valueChanges() {
        return new ValueChangeListener(this);
    }

    /**
     * The unit of the record's value, or null when it has none.
     */
    public final String getUnitsText() {
        // A unit id of 0 means the record type has no unit.
        int unitId = InfoRecord.getUnitId(info.infoId);
        return unitId != 0 ? host.getLocaleFormatter().getUnitName(unitId) : null;
    }

    public static KeyValueStore createArguments(AppContext host, InfoRecord info, Collection<Integer> existingInfoIds) {
        KeyValueStore props = host.createEmptyBundleHolder();
        props.putInt("originalInfoId", info != null ? info.infoId : 0);
        props.putString("info", info != null ? host.getFileHelper().createResult().toJson(info, InfoRecord.class) : null);
        props.putIntList("existingInfoIds", existingInfoIds);
        return props;
    }

    /**
     * Value picker for record types that have a fixed set of options; the option list is cached
     * and rebuilt only when the record's type changes.
     */
    final class InfoPicker extends ChoiceField {
        private InfoEditorPage owner;
        private int lastInfoId;
        private List<String> labels;
        private List<String> options;

        private InfoPicker() {
            super();
            owner = InfoEditorPage.this;
            lastInfoId = 0;
            labels = new ArrayList<>();
            options = new ArrayList<>();
            isCancelable();
        }

        @Override
        public final boolean isCancelable() {
            boolean changed;
            if (lastInfoId != owner.info.infoId) {
                changed = true;
                lastInfoId = owner.info.infoId;
                List<String> list = InfoRecord.getOptions(owner.info.infoId);
                options.clear();
                if (list != null) {
                    options.add("");
                    options.addAll(list);
                }
                labels.clear();
                for (String val : options)
                    if (val.isEmpty()) {
                        labels.add(owner.host.getPrefs().getString(10, 46, ""));
                    } else {
                        labels.add(owner.host.getLocaleFormatter().getValueText(new InfoRecord(owner.info.infoId, val)));
                    }
            } else {
                changed = false;
            }
            return changed;
        }

        @Override
        public final List<String> getLabels() {
            return labels;
        }

        @Override
        public final int getCount() {
            List<String> options = this.options;
            InfoRecord info = owner.info;
            return Math.max(0, options.indexOf(info.mValue != null ? info.mValue : ""));
        }

        @Override
        public final void select(int index) {
            InfoRecord info = owner.info;
            String value = options.get(index);
            if (value == null || value.length() == 0)
                info.mValue = null;
            else
                info.mValue = value;
            owner.changeListener.onChanged();
        }

        @Override
        public final boolean isVisible() {
            // Hidden when the type has no options, the case where ValueChangeListener shows
            // instead.
            return !options.isEmpty();
        }
    }

    public interface ChangeListener {
        void onChanged();
    }
}
