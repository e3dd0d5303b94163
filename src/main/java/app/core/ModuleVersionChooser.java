package app.core;

import android.content.Context;

import com.google.android.gms.dynamite.DynamiteModule;

public final class ModuleVersionChooser implements DynamiteModule.u269 {
    // Result is 0 if neither version exists, -1 if the local one is at least as new, else 1.
    public final u269_2 ॱ(Context context, String moduleName, u1c3 versionPolicy) {
        u269_2 result = new u269_2();

        result.ᵤˑ = versionPolicy.ˊॱ(context, moduleName);
        result.ᵤˌ = versionPolicy.ॱ(context, moduleName, true);

        // Equal nonzero values give -1, as does the first value exceeding the second; only a
        // smaller first value gives 1.
        if (result.ᵤˑ == 0 && result.ᵤˌ == 0) {
            result.ᵨ = 0;
        } else if (result.ᵤˑ >= result.ᵤˌ) {
            result.ᵨ = -1;
        } else {
            result.ᵨ = 1;
        }
        return result;
    }
}
