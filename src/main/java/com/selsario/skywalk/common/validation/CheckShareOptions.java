/*
 * The annotated type or parameter is checked as a whole by CheckShareOptionsValidator. A failed
 * check yields a violation with the message below.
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
 * Class-level constraint on the options of a new share.
 */
@Target({ ElementType.TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckShareOptionsValidator.class)
@Documented
public @interface CheckShareOptions {

    // Used unless the annotation supplies its own message.
    String message() default "Invalid share options.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
