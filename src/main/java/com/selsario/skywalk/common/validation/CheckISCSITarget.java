/*
 * Marks a type or parameter whose whole object is validated by
 * CheckISCSITargetCreate_V2_1Validator. A rejected object produces one violation carrying the
 * message below.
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
 * Class-level constraint on the iSCSI target create spec.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckISCSITargetCreate_V2_1Validator.class)
@Documented
public @interface CheckISCSITarget {

    // The default text of the violation, used when the annotation sets no message.
    String message() default "Invalid iSCSI target.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
