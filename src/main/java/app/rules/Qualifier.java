package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import to.ExpressionElement;
import to.ParentQualifiers;

/**
 * Type-use qualifier whose only parent is RootQualifier; value is marked as an expression element.
 */
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@ParentQualifiers(RootQualifier.class)
public @interface Qualifier {
    @ExpressionElement String[] value();
}
