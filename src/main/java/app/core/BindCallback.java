/*
 * Receives the first buffer of an asynchronous cell load started by SpaceTableBinder.bindCell. A
 * session row is bound at once. A lap row starts a second lookup for the fallback lap and hands
 * both buffers to NestedBindCallback, which finishes the bind using this object's cell, column and
 * payload.
 */
package app.core;

final class BindCallback implements Task.ResultCallback {
    final TableCell cell;
    final DeviceChannel column;
    private TrackSession linkedItem;
    private Lap fallbackItem;
    private int key;
    final boolean pending;
    final SpaceTableBinder.CellPayload payload;
    private ResultCache source;
    final boolean same;
    final int metric;
    final int rowIndex;
    final SpaceTableBinder outer;

    BindCallback(SpaceTableBinder outer, TrackSession linkedItem, TableCell cell, DeviceChannel column, int metric, int rowIndex, ResultCache source, int key, Lap fallbackItem, SpaceTableBinder.CellPayload payload, boolean pending, boolean same) {
        super();
        this.outer = outer;
        this.linkedItem = linkedItem;
        this.cell = cell;
        this.column = column;
        this.metric = metric;
        this.rowIndex = rowIndex;
        this.source = source;
        this.key = key;
        this.fallbackItem = fallbackItem;
        this.payload = payload;
        this.pending = pending;
        this.same = same;
    }

    @Override
    public final void onResult(Object result, Exception error) {
        RecordBuffer buffer = (RecordBuffer) result;
        if (linkedItem != null) {
            outer.bindValueCell(cell, linkedItem, buffer, null, column, metric, rowIndex, false, false);
        } else {
            // The fallback lap is requested with Integer.MAX_VALUE in the low 32 bits instead of a
            // row index, which keeps it apart from bindCell's key<<32|rowIndex requests; for key 3
            // the id is 0x000000037FFFFFFF.
            Task task = source.getOrLoadSpec((long) key << 32 | 2147483647, fallbackItem, column);
            // Storing the new handle lets resetPayload cancel this second load if the cell is
            // rebound before it completes.
            payload.pending = task.subscribe(new NestedBindCallback(this, buffer));
        }
    }
}
