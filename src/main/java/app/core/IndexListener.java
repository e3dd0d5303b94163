/*
 * Callback interface receiving new position, column or row values as ints.
 */
package app.core;

public interface IndexListener {
    void onPositionChanged(int cur);
    void onColumnChanged(int cur);
    void onRowChanged(int cur);
}
