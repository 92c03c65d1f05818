/*
 * Method marker with no elements, kept at run time; the Checker Framework's InheritedAnnotation
 * makes checkers treat it as present on overriding methods too.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.InheritedAnnotation;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@InheritedAnnotation
public @interface RuntimeMethodAnnotation {
}
