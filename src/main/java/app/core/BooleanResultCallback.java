/*
 * Marks a successful status by storing true in the result holder given to the constructor.
 */
package app.core;

public final class BooleanResultCallback extends StatusResultCallback2<Boolean> {

    public BooleanResultCallback(ResultHolder2<Boolean> resultHolder) {
        super(resultHolder);
    }

    @Override
    public void onSuccess() {
        getResultHolder().setResult(true);
    }

}
