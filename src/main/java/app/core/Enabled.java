package app.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// Annotation carrying a boolean flag, true by default.
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.ANNOTATION_TYPE, ElementType.TYPE })
public @interface Enabled
{
    // Defaults to true; a bare @Enabled counts as enabled, readable at runtime.
    boolean enabled() default true;
}
