/*
 * Map fragment that reads its map type from the shared settings map under "generalMapType" and
 * uses 0 when that key is unset. Its presenter is a TrackMapPresenter2 bound to the app singleton
 * and this fragment.
 */
package app.core;

/**
 * Map fragment that uses the general map type from the settings.
 */
public final class GeneralMapTypeProvider extends BaseMapFragment {

    @Override
    public final EditorPage createPresenter(ViewTag owner, EditorPage showListener) {
        return new TrackMapPresenter2(AppSingleton.getInstance(),
                (TrapEditorPresenter)showListener, this);
    }

    @Override
    public final int getMapType() {
        Integer mapTypeNo = (Integer)AppSingleton.getInstance().settings.values
                .get("generalMapType");
        return mapTypeNo == null ? 0 : mapTypeNo;
    }
}
