/*
 * Second stage of an asynchronous lap-cell bind. It combines the lap's buffer from BindCallback
 * with the fallback lap's buffer, binds the cell, then clears the payload's pending handle.
 */
package app.core;

final class NestedBindCallback implements Task.ResultCallback {
    private BindCallback parent;
    private RecordBuffer previous;

    NestedBindCallback(BindCallback parent, RecordBuffer previous) {
        super();
        this.parent = parent;
        this.previous = previous;
    }

    @Override
    public final void onResult(Object result, Exception error) {
        RecordBuffer buffer = (RecordBuffer) result;
        parent.outer.bindValueCell(parent.cell, null, previous, buffer, parent.column, parent.metric, parent.rowIndex, parent.pending, parent.same);
        // Cleared after the bind so a later reset does not try to cancel a load that has already
        // delivered.
        parent.payload.pending = null;
    }
}
