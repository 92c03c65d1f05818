package app.rules;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.checkerframework.framework.qual.LiteralKind;
import org.checkerframework.framework.qual.TypeUseLocation;

import to.DefaultsFor;
import to.ForLiterals;
import to.HierarchyDefault;
import to.MarkerQualifier;
import to.ParentQualifiers;

/**
 * Like NullLiteral it covers null literals and Void, but only at lower bounds; it is also the
 * hierarchy default.
 */
@ForLiterals(LiteralKind.NULL)
@ParentQualifiers({})
@DefaultsFor(types = Void.class, value = TypeUseLocation.LOWER_BOUND)
@HierarchyDefault
@MarkerQualifier
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
@Documented
public @interface RootQualifier {
}
