package app.markers;

import annotations.MetaMarker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marker annotation for methods, parameters and fields.
 */
@MetaMarker
@Target({ElementType.METHOD, ElementType.PARAMETER, ElementType.FIELD})
public @interface Marker {
}
