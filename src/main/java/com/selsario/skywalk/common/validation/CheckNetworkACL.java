/*
 * Attaches CheckNetworkACL_Validator to a type or parameter. Bean Validation passes it the whole
 * object and records a violation with the message below when the check fails.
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
 * Class-level constraint on a network ACL entry.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckNetworkACL_Validator.class)
@Documented
public @interface CheckNetworkACL {

    // A use of the annotation may replace this text.
    String message() default "Invalid network ACL.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
