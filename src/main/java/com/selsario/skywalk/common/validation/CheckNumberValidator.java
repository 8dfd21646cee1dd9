/*
 * Validates a Number field for the Bean Validation CheckNumber constraint: initialize records
 * which NumberType the annotation names, and isValid checks the value against that type's rules.
 * Each failed rule throws a ZebiException, and the single catch turns its message into the only
 * violation reported, in place of the annotation's default message. initialize must run before
 * isValid, since a switch on a null checkType throws NullPointerException, which the catch does
 * not handle.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.nas.audit.service.NALConst;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

/**
 *  The <code>CheckNumberValidator</code> checks numeric inputs (LUN id, scan pool operation, audit log quota and
 * audit log retention) against the range allowed for their <code>NumberType</code>
 *
 */
@SupportedValidationTarget(ValidationTarget.ANNOTATED_ELEMENT)
public class CheckNumberValidator implements ConstraintValidator<CheckNumber, Number> {

    /** checkType */
    private NumberType checkType;

    /**
     * Inclusive bounds for a LUN id: -1 and 16383 both pass, while 16384 fails.
     */
    static final int MIN_LUN_ID = -1;
    static final int MAX_LUN_ID = 16383;


    /**
     * Scan pool operation codes; the error text names 1 as start and 0 as stop, and no other value
     * passes.
     */
    static final int START_SCAN_POOL = 1;
    static final int STOP_SCAN_POOL = 0;

    /**
     * Initializes the validator with the number type of the annotation.
     *
     * @param constraintAnnotation
     *            the instance of the annotation.
     */
    public void initialize(CheckNumber constraintAnnotation) {
        this.checkType = constraintAnnotation.value();
    }

    /**
     * Validates the number according to its number type.
     *
     * @param object
     *            the object to validate.
     * @param constraintContext
     *            the context in which the constraint is evaluated.
     * @return <code>true</code> if the object is valid, otherwise
     *         <code>false</code>.
     */
    public boolean isValid(Number object, ConstraintValidatorContext constraintContext) {

        // Starts true and turns false only in the default branch or the catch, so a case that
        // reaches break without throwing accepts the value.
        boolean isValid = true;
        // Stays empty unless a check fails, which lets the audit cases below decide whether to
        // throw with one isWhite test.
        String errorDetails = "";
        try {
            switch (checkType) {
                case LUN_ID:
                    // The instanceof test also rejects null and any non-Integer, such as a Long 5,
                    // both with this first message.
                    if (!(object instanceof Integer)) {
                        throw new ZebiException("Invalid LUN Id. Expecting an integer greater or equal to -1 and less or equal to 16383",
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    if (object.intValue() < MIN_LUN_ID || object.intValue() > MAX_LUN_ID) {
                        throw new ZebiException("Invalid LUN Id. Expecting an integer greater than or equal to -1 and less than or equal to 16383",
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    break;
                case SCAN_POOL_OPERATION:
                    if (!(object instanceof Integer)) {
                        // For null the text begins "Invalid Scan Pool Operation"; for a Long 1 it
                        // begins "1 is an invalid Scan Pool Operation".
                        errorDetails = "Invalid";
                        if (null != object) {
                            errorDetails = object.toString()+" is an invalid";
                        }
                        throw new ZebiException(errorDetails + " Scan Pool Operation. Expecting an integer equal to "+STOP_SCAN_POOL+" (stop) or equal to "+START_SCAN_POOL+" (start)",
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    // E.g. 2 yields "2 is an invalid Scan Pool Operation. Expecting an integer
                    // equal to 0 (stop) or equal to 1 (start)".
                    if (!(object.intValue() == STOP_SCAN_POOL || object.intValue() == START_SCAN_POOL)) {
                        errorDetails = object.toString() + " is an invalid";
                        throw new ZebiException(errorDetails + " Scan Pool Operation. Expecting an integer equal to "+STOP_SCAN_POOL+" (stop) or equal to "+START_SCAN_POOL+" (start)",
                                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    break;
                case NASAUDIT_QUOTA_SIZE:
                    // Only a Long is accepted here, unlike the Integer-only cases above, so an
                    // Integer quota falls to the else branch. The bounds are inclusive: a value
                    // equal to either limit leaves errorDetails empty.
                    if (null != object && object instanceof Long) {
                        if (object.longValue() < NALConst.MIN_AUDIT_QUOTA_SIZE) {
                            errorDetails = String.format("Requested audit log share quota [%s] is less than the minimum required quota of %d GiB.",
                                    object.toString(), NALConst.MIN_AUDIT_QUOTA_SIZE);
                        }
                        if (object.longValue() > NALConst.MAX_AUDIT_QUOTA_SIZE) {
                            errorDetails = String.format("Requested audit log share quota [%s] is greater than the maximum allowed quota of %d GiB.",
                                    object.toString(), NALConst.MAX_AUDIT_QUOTA_SIZE);
                        }
                    }
                    else {
                        errorDetails = "Invalid audit log share qutoa numeric detected";
                    }
                    // Throws only when one of the checks above has set a message.
                    if (!StringUtil.isWhite(errorDetails)) {
                        throw new ZebiException(errorDetails, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    break;
                // Follows the quota case's pattern, with the retention-day limits and a Long-only
                // value.
                case NASAUDIT_LOGRETENTION_DAYS:
                    if (null != object && object instanceof Long) {
                        if (object.longValue() < NALConst.MIN_AUDIT_RETENTION_DAYS) {
                            errorDetails = String.format("Requested audit log retention [%s] is less than the minimum required of %d day(s).",
                                    object.toString(), NALConst.MIN_AUDIT_RETENTION_DAYS);
                        }
                        if (object.longValue() > NALConst.MAX_AUDIT_RETENTION_DAYS) {
                            errorDetails = String.format("Requested audit log retention [%s] is greater than the maximum allowed of %d day(s).",
                                    object.toString(), NALConst.MAX_AUDIT_RETENTION_DAYS);
                        }
                    }
                    else {
                        errorDetails = "Invalid audit log retention numeric detected";
                    }
                    if (!StringUtil.isWhite(errorDetails)) {
                        throw new ZebiException(errorDetails, ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
                    }
                    break;
                // Returns false without a custom message, so the constraint's default message is
                // reported; a NumberType added without a case here ends up in this branch.
                default:
                    isValid = false;
            }
        }
        catch (ZebiException e) {
            isValid = false;
            // Keeps the annotation's default message from being reported beside the specific one.
            constraintContext.disableDefaultConstraintViolation();
            // The exception text is used as a message template, so Bean Validation interpolation
            // applies to it.
            constraintContext.buildConstraintViolationWithTemplate(e.getMessage()).addConstraintViolation();
        }
        return isValid;
    }
}
