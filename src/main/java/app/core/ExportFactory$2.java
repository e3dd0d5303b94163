package app.core;

import java.util.ArrayList;
import java.util.List;

// Choice field for export storage selection
public final class ExportFactory$2 extends ChoiceField {
    private ExportFactory factory;

    public ExportFactory$2(ExportFactory factory) {
        this.factory = factory;
    }

    // Get list of available storage locations
    @Override
    public final List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        for (ExportPaths paths : factory.storages)
            labels.add(paths.getLabel(factory.context, true));
        return labels;
    }

    // Get currently selected storage location index
    @Override
    public final int getCount() {
        ExportPaths paths =
                StorageUtils.Resolver.find(factory.prefs.getString("exportStorage", null),
                        factory.storages);
        return factory.storages.indexOf(paths);
    }

    // Save selected storage location
    @Override
    public final void select(int index) {
        ExportPaths paths = factory.storages.get(index);
        Prefs.PrefsEditor editor = factory.prefs.edit();
        if (paths != null)
            editor.putString("exportStorage", paths.getId());
        editor.apply();
    }

    // Enable only if multiple storage locations available
    @Override
    public final boolean isEnabled() {
        return factory.storages.size() > 1;
    }
}
