package app.core.hidden;

import app.core.BaseMapper;

/**
 * Stand-in for the hidden class that is handed the app's JSON mapper at start (resolver key 137).
 * It keeps the mapper.
 */
public final class MapperHolder {
    static BaseMapper mapper;

    private MapperHolder() {
    }

    public static void \u0971(BaseMapper baseMapper) {
        mapper = baseMapper;
    }
}
