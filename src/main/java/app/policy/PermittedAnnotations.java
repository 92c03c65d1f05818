/*
 * Meta-annotation for annotation types that lists annotation classes; CLASS retention keeps it in
 * class files but hides it from runtime reflection.
 */
package app.policy;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import marker.AnnotationMarker;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.ANNOTATION_TYPE)
@AnnotationMarker
public @interface PermittedAnnotations {
  Class<? extends Annotation>[] value();
}
