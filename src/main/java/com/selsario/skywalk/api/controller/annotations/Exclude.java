package com.selsario.skywalk.api.controller.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excludes a field from rendering in the JSON payload for all API versions.
 *
 */
@Target( { ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface Exclude {
   // The filter never reads this value; the annotation's presence alone excludes the field.
   public String value() default "";
}
