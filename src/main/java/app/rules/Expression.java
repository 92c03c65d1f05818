/*
 * Checker Framework conditional postcondition: when the annotated method or constructor returns
 * the value of result, each Java expression in expression is taken to have the
 * AccountSetupFragment qualifier. Overriding methods inherit it, and it can repeat on one method.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.ConditionalPostconditionAnnotation;
import org.checkerframework.framework.qual.InheritedAnnotation;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(Expression.ExpressionList.class)
@ConditionalPostconditionAnnotation(qualifier = AccountSetupFragment.class)
@InheritedAnnotation
public @interface Expression {
    // The framework looks for the element names result and expression, so renaming either breaks
    // the contract.
    boolean result();
    String[] expression();
    // Container the compiler builds when Expression is repeated; it carries the same postcondition
    // meta-annotation so the grouped form is read as the same contract.
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @ConditionalPostconditionAnnotation(qualifier = AccountSetupFragment.class)
    @InheritedAnnotation
    public @interface ExpressionList {
        Expression[] value();
    }
}
