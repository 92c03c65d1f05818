package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import to.e0_2;
import to.h_2;
import to.q_2;

/**
 * Qualifier with an empty parent list, so it sits at the top of its hierarchy.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@e0_2({})
@h_2
@q_2
public @interface TypeUseQualifier {
}
