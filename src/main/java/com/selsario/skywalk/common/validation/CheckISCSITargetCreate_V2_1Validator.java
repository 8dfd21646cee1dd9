/*
 * Validates the CHAP authentication settings of an iSCSI target create request. isValid delegates
 * to checkAuthentication, which throws ZebiException on the first rule broken. That exception's
 * message, escaped, replaces the default violation message. A null target fails with the default
 * message.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v2.IPublicAPI_V2_1;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CheckISCSITargetCreate_V2_1Validator implements ConstraintValidator<CheckISCSITarget, IPublicAPI_V2_1.ISCSITargetCreate_V2_1> {

    @Override
    public void initialize(final CheckISCSITarget constraintAnnotation) {
    }

    @Override
    public boolean isValid(final IPublicAPI_V2_1.ISCSITargetCreate_V2_1 target, final ConstraintValidatorContext context) {
        boolean isValid = true;
        try {
            // A null target skips checkAuthentication, so no custom message is built.
            if (target != null) {
                checkAuthentication(target);
            } else {
                isValid = false;
            }
        } catch (final ZebiException e) {
            isValid = false;
            context.disableDefaultConstraintViolation();
            // Only ZebiException is caught; any other runtime exception from checkAuthentication
            // propagates to the caller.
            context.buildConstraintViolationWithTemplate(escapeMessageTemplate(e.getMessage())).addConstraintViolation();
        }
        return isValid;
    }

    /**
     * Same escaping as the other validators: a backslash goes before \ { } and $, so the message
     * is shown literally, not interpolated.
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

    /**
     * Mode names are matched case-insensitively, so "CHAP" and "Mutual" are accepted. For chap and
     * none, the name and the secret must both be blank. For mutual, the secret is checked before
     * the name. A request missing both therefore reports the secret error. Any other non-blank
     * mode falls to the final else and is rejected.
     */
    protected void checkAuthentication(final IPublicAPI_V2_1.ISCSITargetCreate_V2_1 target) {
        // check the validity of the authentication mode used
        if (StringUtil.isWhite(target.targetAuthenticationMode)) {
            throw new ZebiException("Invalid null or blank CHAP authentication type detected, " +
                    "supported values are: none, chap, mutual", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        } else if (target.targetAuthenticationMode.equalsIgnoreCase("chap")
                || target.targetAuthenticationMode.equalsIgnoreCase("none")) {// no credentials are actually used here

            // A blank name with a non-blank secret still fails, because either credential being
            // present is enough to reject.
            if (!StringUtil.isWhite(target.targetChapName)
                    || !StringUtil.isWhite(target.targetChapSecret)) {
                throw new ZebiException(
                        String.format("Credentials are not used for this chap authentication type:'%s'. " +
                                        "An empty user and secret should be provided for this authentication.",
                                target.targetAuthenticationMode),
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        } else if (target.targetAuthenticationMode.equalsIgnoreCase("mutual")) {

            // Blank is tested first, so the length check below never sees a null secret.
            if (StringUtil.isWhite(target.targetChapSecret)) {
                throw new ZebiException("Invalid chap secret found, it cannot be null or blank, it must be between 12 and 16 characters",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            } else if ((target.targetChapSecret.length() < 12) || (target.targetChapSecret.length() > 16)) {
                throw new ZebiException("Invalid chap secret found, it must be between 12 and 16 characters",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            if (StringUtil.isWhite(target.targetChapName)) {
                throw new ZebiException("Chap user name is null or blank and is required for mutual chap authentication",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }

            // The character class covers \s (whitespace), the backspace character written as \b
            // inside the Java string, and the listed punctuation characters. find() fails the
            // secret if any one of them appears anywhere in it. The pattern is compiled again on
            // every call.
            Pattern pattern = Pattern.compile("[\b\\s,/?@`#^*~}{\\];\"_\\\\<$(+|&!>%)=\\[']");
            Matcher matcher = pattern.matcher(target.targetChapSecret);
            if (matcher.find()) {
                throw new ZebiException("Chap secret cannot have special characters like ' ',\\,/,!,@,#,$,%,^,&,*,(,):;...",
                        ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
        } else { //invalid authentication type found
            // This branch covers a non-blank mode that matches none of the three names, for
            // example "chap2".
            throw new ZebiException(String.format("Invalid CHAP authentication passed[%s], supported values are: none, chap, or mutual.",
                    target.targetAuthenticationMode), ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
        }
    }
}
