package app.core;

public final class ImportEnabledState extends MenuItem2 {

    private ImportManager manager;

    public  ImportEnabledState(ImportManager manager) {
        this.manager = manager;
    }

    @Override
    public void execute(Object selection) {
        this.manager.startImport();
    }

    /**
     * Enabled requires a ready view, changes for generic formats, a ready format and no block. No
     * row's task may be cancelled, unfinished or failed, and at least one raw file must exist.
     */
    @Override
    public boolean isEnabled() {
        ImportManager.ImportFormatSetting formatSetting = this.manager.formatPreference;
        if (formatSetting.options == null)
            formatSetting.options = formatSetting.loadOptions();
        ImportManager.ImportFormat format = (ImportManager.ImportFormat) (formatSetting.options.contains(formatSetting.selected) ? formatSetting.selected : formatSetting.getDefaultValue());

        boolean enabled =
                this.manager.view.isReady() &&
               (!ImportManager.isGeneric(format) ||
                 this.manager.view.hasChanges()) &&
                 this.manager.formatReady &&
                 !this.manager.importBlocked &&
                 !this.manager.items.stream().
                        anyMatch(r -> r.meta != null &&
                                      (r.meta.cancelled ||
                                        !r.meta.completed ||
                                         r.meta.exception != null)) &&
                         this.manager.hasRawFiles();

        // The selected format must also accept the current files.
        if (enabled) {
            FormatTask.Presence preferenceState = this.manager.createTask(format).checkFiles(null);
            enabled =
                    preferenceState == FormatTask.Presence.MoreCanBeAdded ||
                        preferenceState == FormatTask.Presence.AllPresent;
        }

        return enabled;
    }

}
