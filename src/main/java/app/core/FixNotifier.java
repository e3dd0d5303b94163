/*
 * Passes one stored fix to each object given to accept, which must be a location listener or the
 * cast throws.
 */
package app.core;

/**
 * Notifies listeners of a new fix.
 */
public final class FixNotifier implements WeakList.RefConsumer
{
    private LocationSource.Fix fix;
    private LocationSource locationSource;

    public FixNotifier(LocationSource locationSource,LocationSource.Fix fix)
    {
        this.locationSource = locationSource;
        this.fix = fix;
    }

    /**
     * Every listener receives the same mutable fix object, so one listener changing it affects the
     * rest.
     */
    @Override
    public final void accept(Object obj)
    {
        // Send the event.
        ((LocationSource.Listener)obj).onFix(fix);
    }
}
