package app.core;

/**
 * Finds the index of one device in a processor's data and keeps it once found;
 * Integer.MAX_VALUE while the device is not (yet) present.
 */
public final class DeviceLookup {
    public final AbstractProcessor resolver;
    public final DeviceInfo resolveKey;
    public int cachedIndex;

    public DeviceLookup(final AbstractProcessor resolver, final DeviceInfo resolveKey) {
        this.resolver = resolver;
        this.resolveKey = resolveKey;
        this.cachedIndex = Integer.MAX_VALUE;
    }

    public final int getHandle() {
        if (cachedIndex == Integer.MAX_VALUE && resolver != null)
            cachedIndex = resolver.indexOf(resolveKey);
        return cachedIndex;
    }

    /** The latest values of the device, or null while it is not found or has none. */
    public final ValueCache getValues() {
        final int index = getHandle();
        return index != Integer.MAX_VALUE ? resolver.getAt(index) : null;
    }
}
