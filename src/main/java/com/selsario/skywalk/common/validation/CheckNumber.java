/*
 * Attaches CheckNumberValidator to a field, parameter or getter. Bean Validation hands it the
 * value together with the NumberType given in value().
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
 * Checks a numeric input against the range allowed for its <code>NumberType</code>.
 */
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckNumberValidator.class)
@Documented
public @interface CheckNumber {

    // This member has no default, so every use must name a NumberType.
    NumberType value();

    // The default violation text when the range check fails.
    String message() default "Invalid number.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
