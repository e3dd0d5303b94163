/*
 * A choice setting whose options come from a subclass's loadOptions and whose selection is kept in
 * Prefs under one key. The constructor reads the stored value with the getter that matches the
 * default's runtime type: string, int, long, float, or one of three enum types stored as strings.
 * If nothing usable is read, it falls back to the default, which is the first option. isEnabled,
 * select, getValue and getDefaultValue load the options on first use, and getLabels reloads them
 * on every call. select writes the chosen entry back through persist and then calls
 * onValueChanged.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public abstract class ListSetting<T> extends ChoiceField {
    private final Prefs store;
    private final String key;

    public T selected;
    public List<T> options;

    public ListSetting(Prefs prefs, String key) {
        store = prefs;
        this.key = key;
        options = null;
        Object value = null;
        if (store != null) {
            // getDefaultValue loads the options here, so loadOptions runs inside this constructor,
            // before any subclass constructor body.
            T def = getDefaultValue();
            if (def instanceof String) {
                value = store.getString(key, (String)def);
            } else if (def instanceof Integer) {
                value = store.getInt(key, (Integer)def);
            } else if (def instanceof Long) {
                value = store.getLong(key, (Long)def);
            } else if (def instanceof Float) {
                value = store.getFloat(key, (Float)def);
            } else if (def instanceof ValueIf.ScopeMode) {
                // Enums are kept as strings and parsed by ConfigReader.readEnum, with the default
                // passed in as the fallback.
                value = ConfigReader.readEnum(ValueIf.ScopeMode.class, store.getString(key, null), (ValueIf.ScopeMode)def);
            } else if (def instanceof SessionType) {
                value = ConfigReader.readEnum(SessionType.class, store.getString(key, null), (SessionType)def);
            } else if (def instanceof ImportManager.ImportFormat) {
                value = ConfigReader.readEnum(ImportManager.ImportFormat.class, store.getString(key, null), (ImportManager.ImportFormat)def);
            }
            // A default of any type not matched above leaves value null, so the selection falls
            // back to the default below.
            if (value != null) {
                selected = (T)value;
            }
        }

        // Also covers a null store; with an empty option list the default is null, so selected
        // stays null.
        if (selected == null) {
            selected = getDefaultValue();
        }
    }

    public abstract List<T> loadOptions();

    public abstract String toDisplayString(T value);

    @Override
    public final boolean isEnabled() {
        if (options == null) {
            options = loadOptions();
        }
        // An empty option list disables the field.
        return options.size() > 0;
    }

    @Override
    public final List<String> getLabels() {
        // Options reload on each label request, so the labels line up with the list that getCount
        // and select index into.
        options = loadOptions();
        List<T> entries = options;
        List<String> labels = new ArrayList<>();
        for (T entry : entries) {
            labels.add(toDisplayString(entry));
        }
        return labels;
    }

    @Override
    public final int getCount() {
        List<T> list = options;
        // Uses the selection's position if it is among the options, else the default's, else 0;
        // for example, selected "b" in [a, c] with default a gives 0.
        int idx = list.indexOf(selected);
        if (idx < 0) {
            idx = list.indexOf(getDefaultValue());
        }
        return Math.max(idx, 0);
    }

    @Override
    public final void select(int index) {
        if (options == null) {
            options = loadOptions();
        }

        // index must be within the options list; the value is stored before onValueChanged, so the
        // hook sees the persisted choice.
        selected = options.get(index);
        persist();
        onValueChanged();
    }

    public final void persist() {
        if (store != null) {
            Prefs.PrefsEditor editor = store.edit();
            if (selected instanceof String) {
                editor.putString(key, (String)selected);
            } else if (selected instanceof Integer) {
                editor.putInt(key, (Integer)selected);
            } else if (selected instanceof Long) {
                editor.putLong(key, (Long)selected);
            } else if (selected instanceof Float) {
                editor.putFloat(key, (Float)selected);
            } else if (selected instanceof Enum) {
                editor.putString(key, selected.toString());
            }
            // apply runs even when the selection matched no type above, in which case the edit is
            // empty.
            editor.apply();
        }
    }

    public void onValueChanged() {}

    /**
     * The value the setting stands at: the selection when it is among the options, else the
     * default.
     */
    public final T getValue() {
        if (options == null) {
            options = loadOptions();
        }
        return options.contains(selected) ? selected : getDefaultValue();
    }

    public T getDefaultValue() {
        if (options == null) {
            options = loadOptions();
        }

        List<T> list = options;
        // The first option is the default; an empty list gives null.
        return list.size() > 0 ? list.get(0) : null;
    }
}
