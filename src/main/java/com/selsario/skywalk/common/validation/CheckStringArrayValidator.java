/*
 * Checks a String[] element against a CheckString constraint. initialize copies the check type and
 * null-policy bit mask from the annotation. isValid then lets a null or empty array pass when the
 * policy bits allow it, and otherwise switches on the check type to a NameFormat routine that
 * throws ZebiException on bad names. The exception text is escaped and replaces the annotation's
 * default violation message, so callers see the specific reason.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.validation.CheckString.NullPolicy;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

@SupportedValidationTarget(ValidationTarget.ANNOTATED_ELEMENT)
public class CheckStringArrayValidator
        implements ConstraintValidator<CheckString, String[]>
{
    /**
     * Both fields are set once in initialize and only read afterwards, so isValid depends on
     * initialize having run first.
     */
    private StringType              checkType;
    private NullPolicy              nullPolicy;


    @Override
    public void initialize(
        CheckString constraintAnnotation
        )
    {
        checkType = constraintAnnotation.value();
        nullPolicy = constraintAnnotation.nullPolicy();
    }


    @Override
    public boolean isValid(
        String[] stringArray,
        ConstraintValidatorContext constraintContext
        )
    {
        // Process NullPolicy Check
        if (null == stringArray) {
            // A null array returns true only when the policy includes NULL_STRING_ARRAY_ALLOWED;
            // otherwise it falls through to the type check below.
            if (isBitMaskSet(NullPolicy.NULL_STRING_ARRAY_ALLOWED)) {
                return true;
            }
        }
        else if (0 == stringArray.length) {
            // An empty array is handled the same way with its own flag, so the two cases can be
            // allowed independently.
            if (isBitMaskSet(NullPolicy.EMPTY_STRING_ARRAY_ALLOWED)) {
                return true;
            }
        }

        // Always return false if type is unknown
        boolean isValid = true;
        try {
            switch (checkType) {
            case IP_PORT_NAMES_ARRAY:
                NameFormat.validateIpPortNames(stringArray);
                break;
            case NAS_PROTOCOL_NAMES_ARRAY:
                NameFormat.validateNASProtocolNames(stringArray);
                break;
            default:
                // An unrecognised check type fails without a custom message, so the annotation's
                // default message is reported.
                isValid = false;
            }
        }
        catch (ZebiException zebiEx) {
            isValid = false;
            // Disabling the default violation leaves only the exception text as the reported
            // message.
            constraintContext.disableDefaultConstraintViolation();
            constraintContext.buildConstraintViolationWithTemplate(escapeMessageTemplate(zebiEx.getMessage()))
                    .addConstraintViolation();
        }

        return isValid;
    }


    /**
     * Prefixes backslash, brace and dollar characters with a backslash so the validation engine
     * reads the message literally instead of as template parameters or expressions; "size {x}"
     * becomes "size \{x\}". A null message is returned as null.
     */
    private static String escapeMessageTemplate(
        String message
        )
    {
        if (message == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(message.length());
        for (char c : message.toCharArray()) {
            if (c == '\\' || c == '{' || c == '}' || c == '$') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }


    private boolean isBitMaskSet(
        NullPolicy obj
        )
    {
        int expectedBitMask = nullPolicy.getBitMask();
        int inputBitMask = obj.getBitMask();
        // True only when every bit of the queried flag is also set in the configured policy; with
        // a policy mask of 3, flag 2 gives (3 & 2) == 2 and passes, while a policy mask of 1 gives
        // 0 and fails.
        return ((expectedBitMask & inputBitMask) == inputBitMask);
    }

}
