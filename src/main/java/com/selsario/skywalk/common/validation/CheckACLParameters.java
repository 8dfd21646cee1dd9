/*
 * Bean Validation runs CheckACLParametersValidator on the arguments of an annotated method or
 * constructor, and reports a violation when the validator rejects the combination.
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
 * Cross-parameter constraint on the network ACL methods: host type and host checked together.
 */
@Target({ ElementType.METHOD, ElementType.CONSTRUCTOR })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckACLParametersValidator.class)
@Documented
public @interface CheckACLParameters {

    // The default violation text; a use of the annotation may override it.
    String message() default "Invalid ACL parameters.";

    // Bean Validation requires groups and payload on every constraint.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
