package app.markers;

import annotations.MetaMarker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation for methods, parameters and fields, kept in class files.
 */
@Retention(RetentionPolicy.CLASS)
@MetaMarker
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface RetainedMarker {
}
