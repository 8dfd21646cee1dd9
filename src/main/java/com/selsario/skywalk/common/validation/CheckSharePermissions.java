/*
 * Attaches CheckSharePermissions_V1_2Validator to a type or parameter. Bean Validation gives it
 * the whole object and reports a violation with the message below on rejection.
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
 * Class-level constraint on a share permission entry.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckSharePermissions_V1_2Validator.class)
@Documented
public @interface CheckSharePermissions {

    // The default violation text; it may be overridden where the annotation is used.
    String message() default "Invalid share permissions.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
