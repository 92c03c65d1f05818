/*
 * Type qualifier in a Checker Framework hierarchy, declared a subtype of TypeUseSupertype;
 * DefaultFor makes it the qualifier a checker applies to every lower bound written without one.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.DefaultFor;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@SubtypeOf(TypeUseSupertype.class)
@DefaultFor(TypeUseLocation.LOWER_BOUND)
public @interface TypeUseBound {
}
