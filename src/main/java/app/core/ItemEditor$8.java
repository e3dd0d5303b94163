package app.core;

public final class ItemEditor$8 extends Action2 {
    private ItemEditor editor;

    public ItemEditor$8(ItemEditor itemEditor) {
        this.editor = itemEditor;
    }

    /**
     * Hands the edit request to the listener. The item itself is not changed here.
     */
    @Override
    public final void execute(Object mgr) {
        this.editor.listener.onEdit();
    }
}
