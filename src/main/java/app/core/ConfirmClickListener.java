/*
 * Confirm action for InfoEditorPage: it is enabled only while the record is valid, and on execute
 * it stores the original id and the record as JSON as the navigator's result, saving the result
 * before closing.
 */
package app.core;

public final class ConfirmClickListener extends Action2 {
    private InfoEditorPage owner;

    public ConfirmClickListener(InfoEditorPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean isEnabled() {
        return owner.info.isValid();
    }

    @Override
    public final void execute(Object arg) {
        KeyValueStore result = owner.host.createEmptyBundleHolder();
        result.putInt("originalInfoId", owner.originalInfoId);
        result.putString("info", owner.host.getFileHelper().createResult().toJson(owner.info, InfoRecord.class));
        owner.navigator.save(result);
        owner.navigator.close();
    }
}
