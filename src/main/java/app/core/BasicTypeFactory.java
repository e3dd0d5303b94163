/*
 * Supplies TypeDescriptor objects for fields, setters and builder-style "with" methods, building
 * each from a TypeInfo plus an AccessBuilder. Requests for String, boolean, int and long setters
 * skip building and return one of four shared accessors made once in the static block below. Other
 * setter requests go through createAccessor, which takes the introspector only when the source
 * reports one. buildField never uses the shared accessors, and buildWith takes its method prefix
 * from the introspector's builder spec when one exists.
 */
package app.core;

import java.io.Serializable;
import java.util.Collections;

public final class BasicTypeFactory extends FieldFactory implements Serializable {
    private static Accessor booleanType;
    private static Accessor intType;

    /**
     * Static initializers run in textual order, so this instance exists before the static block
     * fills the shared accessors; the inherited constructor does nothing, so nothing here reads
     * them early.
     */
    public static final BasicTypeFactory INSTANCE = new BasicTypeFactory();
    private static Accessor longType;
    private static Accessor stringType;

    static {
        // Each shared accessor has a null source and an empty list, so one object serves every
        // key, member and mapper that asks for that raw class.
        TypeInfo stringTypeInfo = TypeInfo.of(String.class, null, null);
        TypeRef stringTypeRef = TypeRef.of(String.class);
        stringType = new Accessor(null, stringTypeRef, stringTypeInfo, Collections.emptyList());
        TypeInfo boolTypeInfo = TypeInfo.of(Boolean.TYPE, null, null);
        TypeRef booleanTypeRef = TypeRef.of(Boolean.TYPE);
        booleanType = new Accessor(null, booleanTypeRef, boolTypeInfo, Collections.emptyList());
        TypeInfo intTypeInfo = TypeInfo.of(Integer.TYPE, null, null);
        TypeRef intTypeRef = TypeRef.of(Integer.TYPE);
        intType = new Accessor(null, intTypeRef, intTypeInfo, Collections.emptyList());
        TypeInfo longTypeInfo = TypeInfo.of(Long.TYPE, null, null);
        TypeRef longTypeRef = TypeRef.of(Long.TYPE);
        longType = new Accessor(null, longTypeRef, longTypeInfo, Collections.emptyList());
    }

    @Override
    public final TypeDescriptor buildSetter(Key key, JavaType toAccess, ClassMapper classMapper) {
        // On a hit the key and classMapper are ignored entirely.
        Accessor setType = cachedTypeFor(toAccess);
        if (setType != null) {
            return setType;
        }
        // The argument flag is false here and the prefix is always "set".
        return Accessor.of(createAccessor(key, toAccess, classMapper, false, "set"));
    }

    @Override
    public final TypeDescriptor buildField(ValueSource<?> field, JavaType toAccess, ClassMapper classMapper) {
        // Each call builds a fresh Accessor bound to this field, even for String or primitive
        // types.
        TypeInfo fieldType = TypeInfo.create(toAccess.getRawClass(), field.hasIntrospector() ? field.getIntrospector() : null, classMapper);
        return new Accessor(field, toAccess, fieldType, Collections.emptyList());
    }

    @Override
    public final TypeDescriptor buildWith(Key key, JavaType toAccess, ClassMapper classMapper) {
        // With no introspector the TypeInfo is built without one and the prefix stays "with".
        AnnotationIntrospector introspector = null;
        if (key.hasIntrospector()) {
            introspector = key.getIntrospector();
        }
        TypeInfo fieldType = TypeInfo.create(toAccess.getRawClass(), introspector, classMapper);
        String suffix = "with";
        if (introspector != null) {
            BuilderSpecInfo spec = introspector.builderSpecFor(fieldType);
            // A spec from the introspector replaces the default, so its setterPrefix becomes the
            // method prefix.
            if (spec != null) {
                suffix = spec.setterPrefix;
            }
        }
        return Accessor.of(new AccessBuilder(key, false, toAccess, fieldType, suffix).build());
    }

    @Override
    public final TypeDescriptor buildSetterForCall(Key key, JavaType toAccess, ClassMapper classMapper) {
        // Behaves the same as buildSetter: shared accessor first, then a "set" accessor built for
        // the key.
        Accessor setType = cachedTypeFor(toAccess);
        if (setType != null) {
            return setType;
        }
        return Accessor.of(createAccessor(key, toAccess, classMapper, false, "set"));
    }

    @Override
    public final TypeDescriptor buildSetterForField(ArgumentMember argMember, JavaType argType, ClassMapper classMapper) {
        Accessor setType = cachedTypeFor(argType);
        if (setType != null) {
            return setType;
        }
        // Unlike the key-based setters, this passes true for the argument flag and wraps the
        // result with ofArgument.
        return Accessor.ofArgument(createAccessor(argMember, argType, classMapper, true, "set"));
    }

    private static AccessBuilder createAccessor(ValueSource<?> src, JavaType fieldType, ClassMapper mapper, boolean argument, String setterPrefix) {
        TypeInfo type = TypeInfo.create(fieldType.getRawClass(), src.hasIntrospector() ? src.getIntrospector() : null, mapper);
        return new AccessBuilder(src, argument, fieldType, type, setterPrefix).build();
    }

    /**
     * Compares by identity, so only the exact classes match; for example int.class returns
     * intType, but Integer.class returns null and falls through to a built accessor.
     */
    private static Accessor cachedTypeFor(JavaType type) {
        Class<?> rawClass = type.getRawClass();
        if (rawClass == String.class) {
            return stringType;
        }
        if (rawClass == Boolean.TYPE) {
            return booleanType;
        }
        if (rawClass == Integer.TYPE) {
            return intType;
        }
        if (rawClass == Long.TYPE) {
            return longType;
        }
        return null;
    }
}
