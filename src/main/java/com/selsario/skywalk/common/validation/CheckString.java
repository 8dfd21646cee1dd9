package com.selsario.skywalk.common.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * Checks a String (or String[]) input against its <code>StringType</code>. nullPolicy says
 * whether null or empty values pass without the type check; by default they do not.
 */
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = { CheckStringValidator.class, CheckStringArrayValidator.class })
@Documented
public @interface CheckString {

    StringType value();

    NullPolicy nullPolicy() default NullPolicy.NOTHING_ALLOWED;

    String message() default "Invalid string.";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};

    /**
     * Bit masks; a policy allows every case whose bits it holds.
     */
    public enum NullPolicy {
        NOTHING_ALLOWED(0),
        NULL_STRING_ALLOWED(1),
        EMPTY_STRING_ALLOWED(2),
        NULL_AND_EMPTY_STRINGS_ALLOWED(3),
        NULL_STRING_ARRAY_ALLOWED(4),
        EMPTY_STRING_ARRAY_ALLOWED(8);

        private final int bitMask;

        NullPolicy(int bitMask) {
            this.bitMask = bitMask;
        }

        public int getBitMask() {
            return bitMask;
        }
    }
}
