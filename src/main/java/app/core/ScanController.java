/*
 * Contract for a device scanner: start or stop scans for a list of ids, query the scan state, and
 * receive results through ScanResultListener.
 */
package app.core;

import java.util.List;

public interface ScanController {
   void stopScan();

   List<DiscoveredDevice> scanDevices(List<String> ids);

   void startScan(List<String> ids);

   boolean isScanning();

   ScanState getScanState();

   public enum ScanState {
      Initializing, TurnedOn, TurnedOff
   }

   public interface ScanResultListener {
      void onResult(DiscoveredDevice device);
   }
}
