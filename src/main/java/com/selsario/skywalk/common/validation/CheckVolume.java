/*
 * The annotated type or parameter is validated as a whole by CheckVolume_V1_0Validator, and a
 * rejection produces a violation carrying the message below.
 */
package com.selsario.skywalk.common.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Class-level constraint on a volume spec.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckVolume_V1_0Validator.class)
@Documented
public @interface CheckVolume {

    // A use of the annotation may set its own text instead.
    String message() default "Invalid volume.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
