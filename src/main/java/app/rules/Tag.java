/*
 * Checker Framework precondition: before calling the annotated method or constructor, callers must
 * ensure that each Java expression in value has the AccountSetupFragment qualifier.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.PreconditionAnnotation;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@PreconditionAnnotation(qualifier = AccountSetupFragment.class)
public @interface Tag {
    String[] value();
}
