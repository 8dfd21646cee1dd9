package com.selsario.skywalk.api.controller.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

/**
 * Marks the use case for externally accessible APIs. These APIs should be
 * bound to an interface.
 *
 */
@Target( { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Service
public @interface PublicWebMethod {
    // Runtime retention lets this marker be found by reflection on the annotated method.
    public String value() default "";
}
