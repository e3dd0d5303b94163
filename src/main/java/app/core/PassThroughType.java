/*
 * A raw type generator that holds only its raw class and cannot convert values. resolve returns
 * itself, withRawClass returns itself for the same class and a new instance otherwise, and wrap
 * pairs this type with the raw class and object in an ApiKey.
 */
package app.core;

public final class PassThroughType extends Generators.RawTypeBase {
    public PassThroughType(Class<?> cls) {
        super(cls);
    }

    @Override
    public final Object convert(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final IdGenerator<Object> withRawClass(Class<?> cls) {
        if (cls != this.rawClass) {
            return new PassThroughType(cls);
        }
        return this;
    }

    @Override
    public final IdGenerator<Object> resolve() {
        return this;
    }

    @Override
    public final IdGenerator.ApiKey wrap(Object obj) {
        return new IdGenerator.ApiKey(getClass(), this.rawClass, obj);
    }
}
