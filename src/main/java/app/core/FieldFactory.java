/*
 * Defines the five factory methods that build a TypeDescriptor from a source or key, a JavaType
 * and a ClassMapper. Subclasses decide whether results are shared or freshly built.
 */
package app.core;

public abstract class FieldFactory {
    public abstract TypeDescriptor buildField(ValueSource<?> valueSource, JavaType javaType, ClassMapper classMapper);

    public abstract TypeDescriptor buildSetter(Key key, JavaType javaType, ClassMapper classMapper);

    public abstract TypeDescriptor buildSetterForCall(Key key, JavaType javaType, ClassMapper classMapper);

    public abstract TypeDescriptor buildSetterForField(ArgumentMember argumentMember, JavaType javaType, ClassMapper classMapper);

    public abstract TypeDescriptor buildWith(Key key, JavaType javaType, ClassMapper classMapper);

    protected FieldFactory() {
    }

    /**
     * Callback that the factories receive for mapping one class to another.
     */
    public interface ClassMapper {
        Class<?> mapClass(Class<?> cls);
    }
}
