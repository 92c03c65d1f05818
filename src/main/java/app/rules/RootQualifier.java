/*
 * Top of a Checker Framework qualifier hierarchy, with no supertypes, and the default for every
 * unannotated type in it. It is also given to null literals and to lower bounds of Void. Because
 * it is invisible, the checker leaves it out of printed types. NotNull and Qualifier extend it.
 */
package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.TypeUseLocation;

import org.checkerframework.framework.qual.DefaultFor;
import org.checkerframework.framework.qual.QualifierForLiterals;
import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.InvisibleQualifier;
import org.checkerframework.framework.qual.SubtypeOf;

@QualifierForLiterals(LiteralKind.NULL)
@SubtypeOf({})
@DefaultFor(types = Void.class, value = TypeUseLocation.LOWER_BOUND)
@DefaultQualifierInHierarchy
@InvisibleQualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
public @interface RootQualifier {
}
