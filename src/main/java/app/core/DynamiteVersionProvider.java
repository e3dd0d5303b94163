package app.core;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Adapter that provides the real versions of the Dynamite modules.
 */
public final class DynamiteVersionProvider implements DynamiteModule.u269.u1c3 {
    /**
     * Forwards to the static DynamiteModule method of the same name, with the arguments unchanged.
     */
    @Override
    public final int ॱ(Context context, String module, boolean flag) {
        return DynamiteModule.ॱ(context, module, flag);
    }

    /**
     * Also forwards unchanged, to the static two-argument DynamiteModule method.
     */
    @Override
    public final int ˊॱ(Context context, String module) {
        return DynamiteModule.ˊॱ(context, module);
    }
}
