/*
 * Validates a String field for the CheckString constraint: initialize caches the annotation's
 * StringType and NullPolicy. isValid first lets the policy accept a null or blank value outright,
 * then hands the value to the NameFormat check that the type selects. The NameFormat methods
 * report failure by throwing, and the catch turns any exception's message into the only violation
 * reported. A null or blank value that the policy does not admit is not rejected here; it is
 * passed to the NameFormat check, whose outcome decides the result.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.common.validation.CheckString.NullPolicy;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.constraintvalidation.SupportedValidationTarget;
import javax.validation.constraintvalidation.ValidationTarget;

/**
 * <code>CheckStringValidator</code> is basic implementation for <code>CheckString</code> annotation which \
 * is generally used for checking all the String based inputs against their respective type
 *
 */
@SupportedValidationTarget(ValidationTarget.ANNOTATED_ELEMENT)
public class CheckStringValidator implements ConstraintValidator<CheckString, String> {

    /**
     * Selects which NameFormat check isValid runs; initialize sets it once per validator instance.
     */
    private StringType checkType;

    /**
     * Bit mask of the null and blank inputs that are allowed, read by isBitMaskSet.
     */
    private NullPolicy nullPolicy;

    /**
     * Basically initialize the validation mechanism, associated with annotation instance
     *
     * @param constraintAnnotation
     *            the instance of the annotation.
     */
    public void initialize(CheckString constraintAnnotation) {
        // Both fields come from the annotation and must be set before isValid runs, because the
        // switch and isBitMaskSet both dereference them.
        this.checkType = constraintAnnotation.value();
        this.nullPolicy = constraintAnnotation.nullPolicy();
    }

    /**
     * Implemented for validating the string entries based on there policy's
     *
     * @param object
     *            the object to validate.
     * @param constraintContext
     *            the context in which the constraint is evaluated.
     * @return <code>true</code> if the object is valid, otherwise
     *         <code>false</code>.
     */
    public boolean isValid(String object, ConstraintValidatorContext constraintContext) {
        // Null never reaches the trim below; it passes at once only when the policy includes
        // NULL_STRING_ALLOWED, and otherwise falls through to the type check.
        if (object == null) {
            if (isBitMaskSet(NullPolicy.NULL_STRING_ALLOWED))
                return true;
        }
        else if (object.trim().length() == 0) {
            // Whitespace-only input counts as blank: "   " trims to length 0 and passes here only
            // when EMPTY_STRING_ALLOWED is in the policy, while "  a " is not blank and is checked
            // untrimmed.
            if (isBitMaskSet(NullPolicy.EMPTY_STRING_ALLOWED))
                return true;
        }
        // Becomes false only in the default branch or the catch.
        boolean isValid = true;

        // Each case calls one NameFormat method for its side effect of throwing, and no return
        // value is checked, so a check that returns normally means the value is valid.
        try {
            switch (checkType) {
                case POOL_NAME:
                    NameFormat.validatePoolName(object);
                    break;
                case SNAPSHOT_NAME:
                    NameFormat.validateSnapshotName(object);
                    break;
                case VOLUME_NAME:
                    // Volume, share, project and clone names share one validator and differ only
                    // in the label string passed as the second argument.
                    NameFormat.validateSubprojectName(object, "Volume");
                    break;
                case SHARE_NAME:
                    NameFormat.validateSubprojectName(object, "Share");
                    break;
                case PROJECT_NAME:
                    NameFormat.validateSubprojectName(object, "Project");
                    break;
                case INITIATOR_GROUP_NAME:
                    NameFormat.validateInitiatorGroupName(object);
                    break;
                case ISCSI_INITIATOR_NAME:
                    NameFormat.validateIscsiInitiatorName(object);
                    break;
                case USER_NAME:
                    // User and group names likewise share one check and differ only in the label
                    // passed.
                    NameFormat.validateUserAndGroupName(object, "User");
                    break;
                case USER_GROUP_NAME:
                    NameFormat.validateUserAndGroupName(object, "Group");
                    break;
                case SANPROTOCOL_NAME:
                    NameFormat.validateSANProtocolName(object);
                    break;
                case TARGET_GROUP_NAME:
                    NameFormat.validateTargetGroupName(object);
                    break;
                case ISCSI_TARGET_NAME:
                    NameFormat.validateIscsiTargetName(object);
                    break;
                case DATASET_PATH:
                    NameFormat.validateDatasetPath(object);
                    break;
                case SNAPSHOT_PATH:
                    NameFormat.validateSnapshotPath(object);
                    break;
                case CLONE_NAME:
                    NameFormat.validateSubprojectName(object, "Clone");
                    break;
                case IP_PORT_NAME:
                    NameFormat.validateIpPortName(object);
                    break;
                case REGEXP_PATTERN_NAME:
                    NameFormat.validateRegExpPatternName(object);
                    break;
                case TARGET_NAME_SUFFIX:
                    // The suffix and the alias go through the same method and differ only in the
                    // label string.
                    NameFormat.validateTargetNameSuffix(object, "Target Name Suffix");
                    break;
                case TARGET_NAME_ALIAS:
                    NameFormat.validateTargetNameSuffix(object, "Target Name Alias");
                    break;
                case CHAP_AUTHENTICATION_NAME:
                    NameFormat.validateChapAuthenticationName(object);
                    break;
                case FC_INITIATOR_NAME:
                    NameFormat.validateFcInitiatorName(object);
                    break;
                case FC_INITIATOR_WWN_OCTETS:
                    NameFormat.validateFcWwnOctets(object);
                    break;
                case IPV4_NAME:
                    NameFormat.validateIpv4Name(object);
                    break;
                case SNMP_COMMUNITIY_STRING_NAME:
                    NameFormat.validateSnmpCommunityString(object);
                    break;
                case QUIESCE_SETTING:
                    NameFormat.validateQuiesceSetting(object);
                    break;
                case RESOURCE_GROUP_NAME:
                    NameFormat.validateResourceGroupName(object);
                    break;
                case SNAPSHOT_PATTERN:
                    NameFormat.validateSnapshotPattern(object);
                    break;
                case INHERITABLE_PROJECT_PROPERTY:
                    NameFormat.validateInheritablePropertyFromProject(object);
                    break;
                case PROJECT_DATASET_PATH:
                    NameFormat.validateProjectDatasetPath(object);
                    break;
                case ACL_ACCESS_MODE:
                    NameFormat.validateAccessModeString(object);
                    break;
                case DATASET_PATH_LOCAL:
                    NameFormat.validateDatasetPathLocal(object);
                    break;
                case ACL_HOST_TYPE:
                    NameFormat.validateAclType(object);
                    break;
                case DISK_ALIAS_NAME:
                    NameFormat.validateDiskAliasName(object);
                    break;
                case INITIATOR_NAME:
                    NameFormat.validateIscsiOrFcInitiatorName(object);
                    break;
                case TARGET_NAME:
                    NameFormat.validateIscsiOrFcTargetName(object);
                    break;
                case POOL_NAME_AS_RESOURCE_ID:
                    NameFormat.validatePoolNameAsResourceID(object);
                    break;
                case DOMAIN_NAME:
                    NameFormat.validateDomainName(object);
                    break;
                case SMB_PROTOCOL:
                    NameFormat.validateSmbProtocol(object);
                    break;
                case NAS_PROTOCOL_GPNAS:
                    // This is the only call here that passes a boolean, false, as its second
                    // argument.
                    NameFormat.validateOneNasProtocol(object, false);
                    break;
                case JOB_ID:
                    NameFormat.validateJobId(object);
                    break;
                case NOTIFICATION_PRIORITY:
                    NameFormat.validateNotificationPriority(object);
                    break;
                case NOTIFICATION_TIME:
                    NameFormat.validateNotificationTime(object);
                    break;
                case S3_ACCESS_KEY:
                    NameFormat.validateS3AccessKey(object);
                    break;
                case S3_SECRET_KEY:
                    NameFormat.validateS3SecretKey(object);
                    break;
                case S3_TARGET_NAME:
                    NameFormat.validateS3TargetName(object);
                    break;
                // Returns false with the default message; StringType values with no case here,
                // such as IP_PORT_NAMES_ARRAY and NAS_PROTOCOL_NAMES_ARRAY, end up here.
                default:
                    isValid = false;
            }
        }
        catch (Exception e) {
            // The catch takes any Exception, not only the project's own, so every failure thrown
            // by a NameFormat check becomes a violation instead of propagating.
            isValid = false;
            // Replaces the default message with the exception text, which is used as a message
            // template.
            constraintContext.disableDefaultConstraintViolation();
            constraintContext.buildConstraintViolationWithTemplate(e.getMessage()).addConstraintViolation();
        }

        return isValid;
    }

    /**
     * Returns true when every bit of the queried policy is also set in the configured one. For
     * example, with a configured mask of 0b11 and a queried mask of 0b01, 0b11 & 0b01 is 0b01, so
     * the result is true; with a configured mask of 0b10 the AND is 0, so the result is false.
     */
    private boolean isBitMaskSet(NullPolicy obj) {

        int expectedBitMask = nullPolicy.getBitMask();
        int inputBitMask = obj.getBitMask();
        // If more bits set by client than what service expects(compiled in filter)
        // then return false
        return (expectedBitMask & inputBitMask) == inputBitMask;
    }

}
