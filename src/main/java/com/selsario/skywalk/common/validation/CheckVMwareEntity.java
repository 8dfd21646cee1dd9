/*
 * Declares the runtime constraint checked by CheckVMwareEntity_V2_0Validator. That validator picks
 * its rules from the runtime type of the annotated object.
 */
package com.selsario.skywalk.common.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

// Class-level constraint that checks the required fields of VMware entity
// specs before they are passed on.
@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckVMwareEntity_V2_0Validator.class)
@Documented
public @interface CheckVMwareEntity {

    String message() default "Invalid VMware entity.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    // Required on every use because it has no default; the validator copies it during initialize.
    Class<?> subclass();

    @Target({ ElementType.TYPE, ElementType.PARAMETER })
    @Retention(RetentionPolicy.RUNTIME)
    @interface List {
        // Lets several subclass entries be listed on a single type or parameter.
        Class<?>[] check();
    }
}
