/*
 * Abstract view of a reflected member that exposes its name, raw and generic types, annotations
 * and declaring owner; resolveType hands the generic type to a TypeContext, so subclasses only
 * supply the reflection data.
 */
package app.core;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Type;

public abstract class AnnotatedMember2 {
    protected AnnotatedMember2() {
    }

    public JavaType resolveType(TypeContext context) {
        return context.resolve(getGenericType());
    }

    public abstract Class<?> getRawType();

    public abstract Type getGenericType();

    public abstract String getName();

    public abstract <A extends Annotation> A getAnnotation(Class<A> cls);

    public abstract AnnotatedElement getAnnotatedElement();

    protected abstract DeclaringType getOwnerType();
}
