/*
 * Type qualifier placed directly below RootQualifier in the Checker Framework hierarchy, usable on
 * type uses and type parameters, with no elements.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.SubtypeOf;

@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SubtypeOf(RootQualifier.class)
public @interface NotNull {
}
