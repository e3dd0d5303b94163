package app.core;

public final class SessionStats {
    public Prefs prefs;
    public final AppContext appContext;
    public int sessionScore;
    public long lastLaunchMs;

    public SessionStats(AppContext appContext) {
        this.appContext = appContext;
        this.sessionScore = 0;
        this.lastLaunchMs = 0L;
    }

    /**
     * Opens the store the counts are kept in and reads them; runs at start, before any save.
     */
    public final void loadPersistent() {
        this.prefs = this.appContext.createNamedStore("sessionStats");
        this.sessionScore = this.prefs.getInt("sessionScore", 0);
        this.lastLaunchMs = this.prefs.getLong("lastLaunchMs", 0L);
    }

    /**
     * prefs must be assigned before save; the constructor leaves it null.
     */
    public final void save() {
        Prefs.PrefsEditor editor = this.prefs.edit();
        editor.putInt("sessionScore", this.sessionScore);
        editor.putLong("lastLaunchMs", this.lastLaunchMs);
        editor.apply();
    }
}
