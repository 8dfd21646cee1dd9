/*
 * Validates one network ACL entry. It rejects null first, then validates the host type, then the
 * host against that type, then the access mode. The first ZebiException stops the sequence, and
 * its escaped message replaces the default violation. Later fields are not checked after a
 * failure.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CheckNetworkACL_Validator implements ConstraintValidator<CheckNetworkACL, IPublicAPI_V2_1.NetworkACL_V2_1> {

    @Override
    public void initialize(final CheckNetworkACL constraintAnnotation) {
    }

    @Override
    public boolean isValid(final IPublicAPI_V2_1.NetworkACL_V2_1 networkACL, final ConstraintValidatorContext context) {
        boolean isValid = true;
        try {
            // A null entry is handled by throwing into the catch below. That way a null gets the
            // same custom message path as any field failure.
            if (networkACL == null) {
                throw new ZebiException("Invalid Network ACL. Empty or NULL value is not allowed.",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            // Parameters validation
            NameFormat.validateAclType(networkACL.hostType);
            // Needs hostType, so it runs after the type itself has been accepted.
            NameFormat.validateAclIpFqdn(networkACL.host, networkACL.hostType);
            NameFormat.validateAccessModeString(networkACL.accessMode);
        } catch (final ZebiException e) {
            isValid = false;
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(escapeMessageTemplate(e.getMessage())).addConstraintViolation();
        }
        return isValid;
    }

    /**
     * A backslash goes before \ { } and $, so the exception text is not read as template
     * parameters or expressions.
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
