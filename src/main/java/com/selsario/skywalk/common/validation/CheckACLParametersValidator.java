/*
 * Three Bean Validation validators and one constraint annotation with its flag constants. This
 * validator checks a method's parameter list as a whole. It requires at least three parameters and
 * requires the second and third to be Strings. It passes the third and second to
 * NameFormat.validateAclIpFqdn in that order. A ZebiException from that call becomes a violation
 * carrying the exception text, attached to the third parameter.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.common.exception.ZebiException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

@SupportedValidationTarget(ValidationTarget.PARAMETERS)
public class CheckACLParametersValidator implements ConstraintValidator<CheckACLParameters, Object[]> {

    @Override
    public void initialize(final CheckACLParameters checkACLParameters) {
    }

    @Override
    public boolean isValid(final Object[] parameters, final ConstraintValidatorContext constraintValidatorContext) {
        // Stays false unless the NameFormat call returns without throwing.
        boolean isValid = false;
        // A signature with fewer than three parameters is a misuse of the annotation, so it throws
        // instead of returning false. For example, a two-argument method would otherwise index out
        // of bounds.
        if (parameters.length < 3) {
            throw new IllegalArgumentException("Illegal method signature for this constraint validator");
        }
        // Nulls are reported as a plain invalid result with the default message, and NameFormat is
        // never called.
        if (parameters[1] == null || parameters[2] == null) {
            return false;
        }
        if ((parameters[1] instanceof String) && (parameters[2] instanceof String)) {
            try {
                NameFormat.validateAclIpFqdn((String) parameters[2], (String) parameters[1]);
                isValid = true;
            } catch (final ZebiException e) {
                isValid = false;
                constraintValidatorContext.disableDefaultConstraintViolation();
                // The exception text is escaped so the validator treats it as literal text, not as
                // a message template. addParameterNode(2) ties the violation to index 2, the value
                // passed first to NameFormat.
                constraintValidatorContext.buildConstraintViolationWithTemplate(escapeMessageTemplate(e.getMessage()))
                        .addParameterNode(2)
                        .addConstraintViolation();
            }
        } else {
            throw new IllegalArgumentException("Illegal method signature for this constraint validator");
        }
        return isValid;
    }

    /**
     * Puts a backslash before each \ { } and $. These characters would otherwise start parameter
     * or expression interpolation in a Bean Validation message template. For example, "a{b}"
     * becomes "a\{b\}". A null message stays null.
     */
    private static String escapeMessageTemplate(final String message) {
        if (message == null) {
            return null;
        }
        final StringBuilder sb = new StringBuilder(message.length());
        for (final char c : message.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
