/*
 * Dependent type qualifier below RootQualifier whose arguments are Java expressions.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.JavaExpression;
import org.checkerframework.framework.qual.SubtypeOf;

@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SubtypeOf(RootQualifier.class)
public @interface Qualifier {
    // JavaExpression makes the framework parse and check each string as code, not as plain text.
    @JavaExpression String[] value();
}
