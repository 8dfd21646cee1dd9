package com.selsario.skywalk.api.controller.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excludes a field from rendering in the JSON payload for callers of the
 * given API version and newer, from which the field is out of date.
 * 
 */
@Target( { ElementType.FIELD, ElementType.PARAMETER, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface OutdatedFrom {
   // Must name a version key in the filter's release index map; callers at exactly that version
   // already lose the field.
   public String value() default "";
}
