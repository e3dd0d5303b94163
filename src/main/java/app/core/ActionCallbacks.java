/*
 * Callback contract for showing and hiding progress and for item add, remove and change and
 * selection events, each carrying a BleConnection.GattStatus; the selection detail event also
 * carries a connection state.
 */
package app.core;

public interface ActionCallbacks {
   void showProgress();

   void hideProgress();

   void onItemAdded(RawDataSource source, BleConnection.GattStatus status);

   void onItemRemoved(BleConnection.GattStatus status);

   void onItemChanged(RawDataSource source, BleConnection.GattStatus status);

   void onSelectionChanged(BleConnection.GattStatus status);

   void onSelectionDetailChanged(BleConnection.GattStatus status, BleConnection.ConnectionState state);
}
