/*
 * Unconditional postcondition: after the annotated method or constructor returns normally, each
 * Java expression in value has the AccountSetupFragment qualifier. Overriding methods inherit it.
 * It is repeatable, and ValueList is the container the compiler builds for repeats.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.PostconditionAnnotation;
import org.checkerframework.framework.qual.InheritedAnnotation;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(Value.ValueList.class)
@PostconditionAnnotation(qualifier = AccountSetupFragment.class)
@InheritedAnnotation
public @interface Value {
    String[] value();
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @PostconditionAnnotation(qualifier = AccountSetupFragment.class)
    @InheritedAnnotation
    public @interface ValueList {
        Value[] value();
    }
}
