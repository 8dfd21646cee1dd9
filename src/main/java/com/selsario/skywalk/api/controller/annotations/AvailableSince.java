package com.selsario.skywalk.api.controller.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excludes a field from rendering in the JSON payload for callers of API
 * versions older than the given one, in which the field was not yet
 * available.
 *
 */
@Target( { ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface AvailableSince {
   // Must name a version key in the filter's release index map, or serialising the annotated field
   // fails.
   public String value() default "";
}
