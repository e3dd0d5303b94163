/*
 * Collection serializer base that treats both a null collection and a collection of size zero as
 * empty.
 */
package app.core;

import java.util.Collection;

public abstract class CollectionSerializer2<T extends Collection<?>> extends ValueSerializerBase<T> {
    @Override
    public final boolean isEmpty(T t) {
        return t == null || t.size() == 0;
    }

    protected CollectionSerializer2(Class<?> cls) {
        // The byte argument selects the superclass constructor that takes a byte.
        super(cls, (byte) 0);
    }
}
