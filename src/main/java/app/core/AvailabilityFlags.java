/*
 * Declares two typed field keys, an Integer key and a Boolean key, each built from a name and the
 * same numeric argument.
 */
package app.core;

public final class AvailabilityFlags {
    public static final FieldKey<Integer> CONTENT_AVAILABILITY = new IntPropertyKey("contentAvailability", 4300000);
    public static final FieldKey<Boolean> IS_PINNABLE = new BaseRequest2("isPinnable", 4300000);
}
