/*
 * LiveData whose setValue and postValue are public; postValue is final, while setValue can still
 * be overridden.
 */
package app.core;

import android.arch.lifecycle.LiveData;

public class ObservableValue<T> extends LiveData<T> {
    @Override
    public final void postValue(T t) {
        super.postValue(t);
    }

    @Override
    public void setValue(T t) {
        super.setValue(t);
    }
}
