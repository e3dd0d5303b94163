/*
 * Declares abstract factories that build a Result handler for each kind of JavaType (map, array,
 * collection, enum, reference, bean, delegate, plain value), plus lookups for key and type
 * handlers and a type-refinement step. Most factories take the context together with a
 * TypeDescription, while refineType, createValue and findHandler take a DeserializationConfig
 * instead.
 */
package app.core;

// Creates Result handlers for the different kinds of JavaType.
public abstract class Converter {
    /**
     * Unlike the other factories, it takes the target Class instead of a TypeDescription.
     */
    public abstract Result<Object> createObject(DeserializationContext context, JavaType type, Class<?> targetClass) throws ConvertException;

    public abstract KeyHandler resolveKey(DeserializationContext context, JavaType type);

    public abstract Result<?> createMap(DeserializationContext context, MapType type, TypeDescription description);

    public abstract Result<?> createArray(DeserializationContext context, ArrayType type, TypeDescription description);

    public abstract Result<Object> createBean(DeserializationContext context, JavaType type, TypeDescription description) throws ConvertException;

    public abstract Result<?> createEnum(DeserializationContext context, EnumType type, TypeDescription description) throws ConvertException;

    public abstract JavaType refineType(DeserializationConfig config, JavaType type);

    public abstract Result<?> createValue(DeserializationConfig config, JavaType type, TypeDescription description);

    public abstract Result<?> createDelegate(DeserializationContext context, JavaType type, TypeDescription description);

    /**
     * Only createObject, createBean, createEnum and createReference declare ConvertException; the
     * other methods declare no checked exception.
     */
    public abstract Result<?> createReference(DeserializationContext context, ReferenceType type, TypeDescription description) throws ConvertException;

    public abstract TypeHandler findHandler(DeserializationConfig config, JavaType type);

    public abstract Result<?> createCollection(DeserializationContext context, CollectionType type, TypeDescription description);
}
