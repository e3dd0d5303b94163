/*
 * Abstract base for a processor that holds a WeakList of Callback listeners, which are told when a
 * channel's record changes and when two data series are swapped; subclasses supply flag setting,
 * readiness, entry adding and removal, and index and cache lookups.
 */
package app.core;

public abstract class AbstractProcessor
{
    public interface Callback
    {
        void onChanged(String channelName, RecordBuffer record);
        
        void onSwapped(DataSeries dataSeries, DataSeries other);
    }
    
    /**
     * Final and created in the constructor, so every subclass shares this one list for the
     * processor's whole life.
     */
    public final WeakList<Callback> listeners;
    
    protected AbstractProcessor() {
        this.listeners = new WeakList<Callback>();
    }
    
    public abstract void setFlag(int flag, boolean enabled);
    
    public abstract boolean isReady();
    
    public abstract boolean addEntry(GaugeConfig gaugeConfig, boolean processing);
    
    public abstract void removeByName(String name);
    
    public abstract int indexOf(DeviceInfo metrics);
    
    public abstract ValueCache getCurrent();
    
    public abstract ValueCache getAt(int metricNumber);
    
    public abstract int lookupIndex(int section);
}
