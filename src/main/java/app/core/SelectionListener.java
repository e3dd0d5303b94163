/*
 * Receives selection changes with their sensor set, result buffers and failures.
 */
package app.core;

import java.util.Set;

public interface SelectionListener {

    void onSelectionChanged(int number, Set<Integer> sensors);

    void onResult(RecordBuffer buffer);

    void onFailure(MessageEvent exception);
}
