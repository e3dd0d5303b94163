/*
 * Free-text field bound to the edited record's value: empty text is stored as null and null is
 * shown as empty, input is numeric when the record says so, and the field shows only for types
 * without options, where InfoPicker is hidden.
 */
package app.core;

public final class ValueChangeListener extends TextField {
    private InfoEditorPage owner;

    public ValueChangeListener(InfoEditorPage owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void setText(final String value) {
        InfoRecord info = owner.info;
        if (value == null || value.length() == 0)
            info.mValue = null;
        else
            info.mValue = value;
        owner.changeListener.onChanged();
    }

    @Override
    public final String getText() {
        InfoRecord info = owner.info;
        return info.mValue != null ? info.mValue : "";
    }

    @Override
    public final InputType getInputType() {
        return owner.info.isNumeric() ? InputType.Number : InputType.Text;
    }

    @Override
    public final boolean isVisible() {
        return InfoRecord.getOptions(owner.info.infoId) == null;
    }
}
