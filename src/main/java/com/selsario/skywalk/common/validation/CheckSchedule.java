/*
 * Bean Validation passes an annotated type or parameter to CheckSchedule_V2_1Validator as a whole
 * and reports a violation with the message below if it is rejected.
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
 * Class-level constraint on a snapshot or replication schedule.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckSchedule_V2_1Validator.class)
@Documented
public @interface CheckSchedule {

    // A use of the annotation may override this message.
    String message() default "Invalid schedule.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
