/*
 * Package-visible state record: two new GeoCoordinate queues, enabled set to true, and both
 * timestamps starting at Long.MAX_VALUE.
 */
package app.core;

public final class QueueState {
   GeoCoordinate retryQueue;
   GeoCoordinate sendQueue;
   long lastSeen;
   long deadline;
   boolean enabled;

   public QueueState() {
      this.retryQueue = new GeoCoordinate();
      this.sendQueue = new GeoCoordinate();
      this.enabled = true;
      this.lastSeen = Long.MAX_VALUE;
      this.deadline = Long.MAX_VALUE;
   }
}
