/*
 * Checker Framework conditional postcondition: when the annotated method or constructor returns
 * result, each expression gets a Qualifier built from map. Overriding methods inherit it, and
 * repeats are grouped by the compiler into RuleList, which carries the same meta-annotations.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.ConditionalPostconditionAnnotation;
import org.checkerframework.framework.qual.JavaExpression;
import org.checkerframework.framework.qual.InheritedAnnotation;
import org.checkerframework.framework.qual.QualifierArgument;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(Rule.RuleList.class)
@ConditionalPostconditionAnnotation(qualifier = Qualifier.class)
@InheritedAnnotation
public @interface Rule {
    // QualifierArgument copies these strings into the value element of Qualifier, and
    // JavaExpression makes the framework parse them as code.
    @QualifierArgument("value") @JavaExpression String[] map();
    boolean result();
    String[] expression();
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @ConditionalPostconditionAnnotation(qualifier = Qualifier.class)
    @InheritedAnnotation
    public @interface RuleList {
        Rule[] value();
    }
}
