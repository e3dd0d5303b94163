/*
 * Maps classes to type ids when writing and ids back to types when reading, for a given set of
 * named subtypes. create fills one of two maps depending on the direction, so an instance serves
 * either serialization or deserialization, never both. Writing looks up the id by class name, and
 * for a class not registered it derives an id once and caches it. Reading is a plain lookup in the
 * id map.
 */
package app.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public final class TypeNameResolver extends TypeResolverBase {
    private ValueSource<?> resolver;
    private HashMap<String, String> classToName;
    private HashMap<String, JavaType> nameToType;

    private TypeNameResolver(ValueSource<?> valueSource, JavaType baseType, HashMap<String, String> classToName, HashMap<String, JavaType> nameToType) {
        super(baseType, valueSource.getConfig());
        this.resolver = valueSource;
        this.classToName = classToName;
        this.nameToType = nameToType;
    }

    public static TypeNameResolver create(ValueSource<?> valueSource, JavaType java, Collection<NamedType> namedTypes, boolean forSerialization, boolean forDeserialization) {
        // Exactly one direction must be requested; passing both as true or both as false throws
        // IllegalArgumentException.
        if(forSerialization == forDeserialization) {
            throw new IllegalArgumentException();
        } else {
            // The unused map stays null, so getTypeName needs a resolver created for serialization
            // and the lookups by id need one created for deserialization.
            HashMap classToName = forSerialization?new HashMap():null;
            HashMap nameToType = forDeserialization?new HashMap():null;
            if(namedTypes != null) {
                Iterator type;
                for(type = namedTypes.iterator(); type.hasNext(); ) {
                    NamedType namedType = (NamedType)type.next();
                    Class klass = namedType.type;
                    boolean hasName = namedType.name != null;
                    String name;
                    if(hasName) {
                        name = namedType.name;
                    } else {
                        name = klass.getName();
                        int last = name.lastIndexOf(46);
                        if(last >= 0) {
                            name = name.substring(last + 1);
                        }
                    }

                    if(forSerialization) {
                        // A class listed twice keeps the name from its last entry.
                        classToName.put(klass.getName(), name);
                    }

                    if(forDeserialization) {
                        JavaType conflict = (JavaType)nameToType.get(name);
                        // On a repeated id, a class replaces the stored type unless it is a
                        // supertype of it, so the most specific class wins. Registering Animal
                        // then Dog under one id, or Dog then Animal, leaves Dog in both cases; for
                        // unrelated classes the later one wins.
                        if(conflict == null || !klass.isAssignableFrom(conflict.getRawClass())) {
                            nameToType.put(name, valueSource.constructType(klass));
                        }
                    }
                }
            }

            return new TypeNameResolver(valueSource, java, classToName, nameToType);
        }
    }

    @Override
    public final String getTypeName(Object value) {
        // Ids are looked up by the raw class of the value's runtime type, so an unregistered
        // subclass gets its own derived id.
        Class cls = this.typeFactory.constructType(value.getClass()).getRawClass();
        String clsName = cls.getName();
        String name;
        // The map is filled lazily while ids are asked for, so both the read and the write happen
        // under its lock.
        synchronized(this.classToName) {
            name = (String)this.classToName.get(clsName);
            if(name == null) {
                // When the source writes type info, the id comes from the class description's root
                // name resolved through the type factory; a null there falls through to the simple
                // class name.
                if(this.resolver.writesTypeInfo()) {
                    TypeDescriptor beanDesc = this.resolver.describe(cls);
                    name = this.resolver.getTypeFactory().getRootName(beanDesc.getRootName());
                }

                if(name == null) {
                    name = cls.getName();
                    int lastDot = name.lastIndexOf(46);
                    if(lastDot >= 0) {
                        name = name.substring(lastDot + 1);
                    }
                }

                // Derived ids are cached, so each unregistered class is worked out at most once
                // per resolver.
                this.classToName.put(clsName, name);
            }

            return name;
        }
    }

    @Override
    public final String getTypeName(Object value, Class<?> declaredUpperBound) {
        // A null value has no id, and the declared bound is not used.
        return value == null?null:this.getTypeName(value);
    }

    @Override
    @Deprecated
    public final JavaType getTypeByName(String id) {
        // An unknown id gives null.
        return (JavaType)this.nameToType.get(id);
    }

    @Override
    public final JavaType getType(TypeContext context, String id) {
        return (JavaType)this.nameToType.get(id);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[').append(this.getClass().getName());
        sb.append("; id-to-type=").append(this.nameToType);
        sb.append(']');
        return sb.toString();
    }
}
