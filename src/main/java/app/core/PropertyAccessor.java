package app.core;

/**
 * Simple accessor that will allow accessing value of a single
 * POJO property individually.
 */
public final class PropertyAccessor
        extends TypeReference.RawTypeBase {
    // Property to use
    private PropertyInfo property;

    /**
     * Uses the scope of the given {@link ObjectIdInfo}.
     */
    public PropertyAccessor(ObjectIdInfo objectIdInfo, PropertyInfo info) {
        // The scope class of the object id becomes this accessor's raw class.
        this(objectIdInfo.scope, info);
    }

    /**
     * Private so withType can rebind the same property to another raw class.
     */
    private PropertyAccessor(Class<?> type, PropertyInfo info) {
        super(type);

        this.property = info;
    }
    /*
    /**********************************************************
    /* Abstract method implementation
    /**********************************************************
     */

    @Override
    public final boolean matchesType(IdGenerator<?> gen) {
        // we must be careful with inheritance here... shouldn't match non-property

        return (gen.getClass() == getClass())
                && ((PropertyAccessor) gen).getRawClass() == this.rawClass
                && ((PropertyAccessor) gen).property == this.property;
    }

    /**
     * Uses the getter when one is set; otherwise reads the field directly.
     */
    @Override
    public final Object readValue(Object bean) {
        try {
            PropertyInfo prop = this.property;
            if (prop.getter != null) {
                return prop.getter.invoke(bean);
            } else {
                return prop.field.get(bean);
            }
        } catch (RuntimeException e) { // possible runtime exceptions e.g. cast exception
            // Runtime exceptions pass through unchanged; only checked reflection failures are
            // wrapped below.
            throw e;
        } catch (Exception e) {
            // possible illegal access or invocation failure
            throw new IllegalStateException("Problem accessing property '"+property.getName()
                    +"': "+e.getMessage(), e);
        }
    }

    /**
     * Returns this when the class is unchanged, else a new accessor for the same property.
     */
    @Override
    public final IdGenerator<Object> withType(Class<?> rawType) {
        if (rawType == this.rawClass) {
            return this;
        }
        return new PropertyAccessor(rawType, this.property);
    }

    @Override
    public final IdGenerator<Object> self() {
        return this;
    }

    /**
     * Key is built from this accessor's class, its raw class and the value.
     */
    @Override
    public final IdGenerator.ApiKey wrapValue(Object value) {
        return new IdGenerator.ApiKey(getClass(), rawClass, value);
    }
}
