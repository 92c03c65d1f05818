package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import to.ConditionalQualifier;
import to.ExpressionElement;
import to.Inheritable;
import to.TargetElement;

/**
 * Repeatable through RuleList, so one method or constructor may carry several rules.
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Repeatable(Rule.RuleList.class)
@ConditionalQualifier(qualifier = Qualifier.class)
@Inheritable
public @interface Rule {
    @TargetElement("value") @ExpressionElement String[] map();
    boolean result();
    String[] expression();
    // Container for repeated Rule; its retention and targets must stay compatible with Rule's, or
    // javac rejects repetition.
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @Retention(RetentionPolicy.RUNTIME)
    @Documented
    @ConditionalQualifier(qualifier = Qualifier.class)
    @Inheritable
    public @interface RuleList {
        Rule[] value();
    }
}
