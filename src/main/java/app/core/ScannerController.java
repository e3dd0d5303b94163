/*
 * Contract for a scanner with a close, start and stop lifecycle that reports found devices to a
 * single listener and opens connections to them with a pending request.
 */
package app.core;

public interface ScannerController {
   void close();

   void start();

   void stop();

   ScannerState getState();

   DeviceConnection connect(DeviceInfo3 device, PendingRequest handler);

   void setListener(ScannerListener listener);

   boolean isActive();

   public enum ScannerState {
      Initializing, TurnedOn, TurnedOff
   }

   public interface ScannerListener {
      void onDeviceFound(DeviceInfo3 device);
   }
}
