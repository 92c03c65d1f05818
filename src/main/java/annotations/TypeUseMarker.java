/*
 * Polymorphic qualifier for the hierarchy topped by TypeUseQualifier; a checker resolves it at
 * each use to a concrete qualifier of that hierarchy, much as a type variable.
 */
package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.PolymorphicQualifier;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@PolymorphicQualifier(TypeUseQualifier.class)
public @interface TypeUseMarker {
}
