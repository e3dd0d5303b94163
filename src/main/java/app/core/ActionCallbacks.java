package app.core;

/**
 * Progress callbacks and item changes, each reported with a GattStatus.
 */
public interface ActionCallbacks {
   void showProgress();

   void hideProgress();

   void onItemAdded(RawDataSource source, GattStatus status);

   void onItemRemoved(GattStatus status);

   void onItemChanged(RawDataSource source, GattStatus status);

   void onSelectionChanged(GattStatus status);

   void onSelectionDetailChanged(GattStatus status, ConnectionState state);
}
