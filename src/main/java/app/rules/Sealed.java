/*
 * Monotonic qualifier below NullLiteral tied to AccountSetupFragment: once a Sealed field is known
 * to hold that qualifier, the framework assumes it keeps it.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.MonotonicQualifier;

@Target({ElementType.TYPE_USE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@SubtypeOf(NullLiteral.class)
@MonotonicQualifier(AccountSetupFragment.class)
public @interface Sealed {
}
