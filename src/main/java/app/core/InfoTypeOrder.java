package app.core;

/**
 * Orders vehicle info rows by the shown name of their info id (the app's text table 13), as the
 * info editor orders its choices; equal names fall back to the id.
 */
public final class InfoTypeOrder {
    private InfoTypeOrder() {
    }

    public static int compare(AppContext app, int infoIdA, int infoIdB) {
        FormatSettings2 texts = app.getPrefs();
        int byName = texts.getString(13, infoIdA, "").compareTo(texts.getString(13, infoIdB, ""));
        return byName != 0 ? byName : Integer.compare(infoIdA, infoIdB);
    }
}
