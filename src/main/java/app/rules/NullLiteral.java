/*
 * Qualifier the Checker Framework gives to the null literal and, by default, to the type Void. Its
 * empty SubtypeOf list makes it a top of its own hierarchy, with Nullable2 and Sealed below it.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.QualifierForLiterals;
import org.checkerframework.framework.qual.SubtypeOf;

@QualifierForLiterals(LiteralKind.NULL)
@SubtypeOf({})
@DefaultFor(types = Void.class)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NullLiteral {
}
