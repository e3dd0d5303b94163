package app.core;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

/**
 * Version policy that selects the remote module when it exists and falls back to the local one.
 */
public final class DynamiteLoader implements DynamiteModule.u269 {
    
    /**
     * The version lookup with true is tried first. ᵤˑ is filled only when that returns 0. If both
     * return 0, ᵨ keeps the value the new result starts with.
     */
    @Override
    public final DynamiteModule.u269.u269_2 ॱ(final Context context, final String module, final DynamiteModule.u269.u1c3 versions) {
        final DynamiteModule.u269.u269_2 result = new DynamiteModule.u269.u269_2();
        if ((result.ᵤˌ = versions.ॱ(context, module, true)) != 0) {
            result.ᵨ = 1;
        } else {
            result.ᵤˑ = versions.ˊॱ(context, module);
            if (result.ᵤˑ != 0) {
                result.ᵨ = -1;
            }
        }
        return result;
    }
}
