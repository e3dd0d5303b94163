/*
 * Holds an optional ObjectHandle and declares abstract ScopedBase subclasses. GenericTypeBase
 * stores a raw class and matches another instance only when both the concrete class and the raw
 * class are the same object.
 */
package app.core;

public final class TypeReference {
    public ObjectHandle reference;

    public static abstract class ObjectTypeReference extends ScopedBase<Object> {
    }

    public static abstract class GenericTypeBase<T> extends ScopedBase<T> {
        protected final Class<?> rawClass;

        protected GenericTypeBase(Class<?> cls) {
            this.rawClass = cls;
        }

        @Override
        public final Class<?> getRawClass() {
            return this.rawClass;
        }

        @Override
        public boolean matchesType(ScopedBase<?> other) {
            // Classes are compared by identity, so two different subclasses over the same raw
            // class never match.
            return other.getClass() == getClass() && other.getRawClass() == this.rawClass;
        }
    }

    public static abstract class RawTypeBase extends GenericTypeBase<Object> {
        protected RawTypeBase(Class<?> cls) {
            super(cls);
        }
    }

    public TypeReference() {
    }

    public TypeReference(ObjectHandle handle) {
        // A null handle is rejected at once; only the no-argument constructor leaves reference
        // null.
        if (handle == null) {
            throw new NullPointerException("null reference");
        }
        this.reference = (ObjectHandle) handle;
    }
}
