// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.OnSuccessListener); see Task.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
