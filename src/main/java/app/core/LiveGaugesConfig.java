/*
 * Sets up a gauge-only widget. The constructor registers four channels, each with a
 * SelectingRenderer over two grids, the second with rows and columns swapped. The timer hooks
 * report no timer key, a zero timer and no timers for any key, while gauges are reported for every
 * key. createTimerState returns a loaded gauge list unchanged, or builds six analog default gauges
 * when none is found.
 */
package app.core;

import java.util.Arrays;

/**
 * Widget configuration for live gauges.
 */
public final class LiveGaugesConfig extends TimerWidgetBase {

   /**
    * Creates a widget group for live gauges.
    *
    * @param environment  the environment of this widget
    * @param navigator  the activity owning this widget
    * @param listener  the listener interested in updates of this widget
    */
   public LiveGaugesConfig(Environment2 environment, HomeNavigator navigator,
         WidgetListener listener) {
      // The base constructor runs first, so the channel registrations below add to a fully set up
      // widget.
      super(environment, navigator, listener);
      // Define the rendering algorithms used as templates
      GridLayout2 layout = new GridLayout2(1, 2, 4f, 4f,
            Arrays.asList(0x00, -1))
                  .setSubGrid(1, 2, 1, Arrays.asList(0x01, 0x02));
      // Row 1 of the main layout gets weight 0.5, and the rotated layout below gives column 1 the
      // same weight, so both orientations keep the same proportions.
      layout.rowWeights.put(1, 0.5f);
      GridLayout2 rotatedLayout = new GridLayout2(2, 1, 4f, 4f,
            Arrays.asList(0x00, -1))
                  .setSubGrid(1, 1, 2, Arrays.asList(0x01, 0x02));
      rotatedLayout.columnWeights.put(1, 0.5f);
      // Only channel 0x00 passes true as the last argument; the other three pass false.
      registerChannel(0x00, "3",
            new SelectingRenderer(layout, rotatedLayout),
            true);
      // Channels 0x01 to 0x03 use plain grids of 2x3, 3x4 and 3x5, each paired with its transpose.
      registerChannel(0x01, "6",
            new SelectingRenderer(GridLayout2.create(2, 3),
                  GridLayout2.create(3, 2)),
            false);
      registerChannel(0x02, "12",
            new SelectingRenderer(GridLayout2.create(3, 4),
                  GridLayout2.create(4, 3)),
            false);
      registerChannel(0x03, "15",
            new SelectingRenderer(GridLayout2.create(3, 5),
                  GridLayout2.create(5, 3)),
            false);
   }

   @Override
   protected final String getStorageKey() {
      return "liveGaugesCustomConfig";
   }

   @Override
   protected final String getTimerKey() {
      // A null timer key, along with hasTimers returning false, leaves this widget without a
      // timer.
      return null;
   }

   @Override
   protected final int getDefaultTimer() {
      return 0;
   }

   @Override
   protected final int getSavedTimer() {
      return 0;
   }

   /**
    * The key argument is not read; if loadTimerState finds a saved list, it is returned as is and
    * no defaults are added.
    */
   @Override
   protected final GaugeList createTimerState(int key) {
      GaugeList holder = loadTimerState();
      if (holder == null) {
         // The fresh list is filled with six numeric gauges whose first arguments run from 0 to 5.
         holder = new GaugeList();
         // Each default is set only if it differs, so dirty is true only when something
         // actually changed.
         if (holder.layoutId != 0) {
            holder.layoutId = 0;
            holder.dirty = true;
         }
         // Gauges 0 to 3 use DeviceInfo.TYPE_1 and gauges 4 and 5 use DeviceInfo.TYPE_5, all with
         // Integer.MAX_VALUE as the third argument.
         GaugeConfig gauge = GaugeConfig.createNumeric(0, DeviceInfo.TYPE_1,
               Integer.MAX_VALUE, 4);
         if (!gauge.analog) {
            gauge.analog = true;
            gauge.dirty = true;
         }
         holder.add(gauge);
         gauge = GaugeConfig.createNumeric(1, DeviceInfo.TYPE_1,
               Integer.MAX_VALUE, 30002);
         if (!gauge.analog) {
            gauge.analog = true;
            gauge.dirty = true;
         }
         holder.add(gauge);
         gauge = GaugeConfig.createNumeric(2, DeviceInfo.TYPE_1,
               Integer.MAX_VALUE, 5);
         if (!gauge.analog) {
            gauge.analog = true;
            gauge.dirty = true;
         }
         holder.add(gauge);
         gauge = GaugeConfig.createNumeric(3, DeviceInfo.TYPE_1,
               Integer.MAX_VALUE, 7);
         if (!gauge.analog) {
            gauge.analog = true;
            gauge.dirty = true;
         }
         holder.add(gauge);
         gauge = GaugeConfig.createNumeric(4, DeviceInfo.TYPE_5,
               Integer.MAX_VALUE, 10024);
         if (!gauge.analog) {
            gauge.analog = true;
            gauge.dirty = true;
         }
         holder.add(gauge);
         gauge = GaugeConfig.createNumeric(5, DeviceInfo.TYPE_5,
               Integer.MAX_VALUE, 10025);
         if (!gauge.analog) {
            gauge.analog = true;
            gauge.dirty = true;
         }
         holder.add(gauge);
      }
      return holder;
   }

   /**
    * Returns false for any key, since the argument is not read.
    */
   @Override
   protected final boolean hasTimers(int key) {
      return false;
   }

   @Override
   protected final boolean hasGauges(int key) {
      return true;
   }

   @Override
   protected final ChartConfig2.WidgetKindValue getDataType() {
      return ChartConfig2.WidgetKindValue.LiveGauge;
   }

   @Override
   public final Environment2.WidgetType getType() {
      return Environment2.WidgetType.Gauges;
   }
}
