package annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.TypeUseLocation;

import to.e0_2;
import to.e_2;

/**
 * Type-use qualifier with TypeUseSupertype as its parent, applied by default at lower bounds.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@e0_2(TypeUseSupertype.class)
@e_2(TypeUseLocation.LOWER_BOUND)
public @interface TypeUseBound {
}
