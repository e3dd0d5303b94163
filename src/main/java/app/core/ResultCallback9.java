/*
 * Single-method callback handed a BasePendingResult from Play services.
 */
package app.core;

import com.google.android.gms.common.api.internal.BasePendingResult;

public interface ResultCallback9 {
    void onResult(BasePendingResult<?> pendingResult);
}
