package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_2.SharePermissions;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2.SharePermissions.Mode_enum;
import com.selsario.skywalk.api.v1.IPublicAPI_V1_2.SharePermissions.Permission_type_enum;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The <code>CheckSharePermissions_V1_2Validator</code> checks a share permission for a valid user-group type and mode, \
 *      and that the user or group list is given when user or group permissions are requested
 */
public class CheckSharePermissions_V1_2Validator implements ConstraintValidator<CheckSharePermissions, SharePermissions> {

    /**
     * This method will not used for this class
     *
     * @param constraintAnnotation
     *            the instance of the annotation.
     */
    public void initialize(CheckSharePermissions constraintAnnotation) {
    }

    /**
     * Checking for valid input <code>userAclPermisssion</code> value.
     *
     * @param userAclPermisssion expected to check.
     * @param context expected to used to report any error as well.
     * @return <tt>true</tt> - if the permission is not null and passes all the checks.
     */
    public boolean isValid(SharePermissions userAclPermisssion, ConstraintValidatorContext context) {

        boolean isValid = true;
        try {
            // A null permission is invalid and keeps the default constraint message.
            if (userAclPermisssion != null) {
                checkPermissions(userAclPermisssion);
            }
            else {
                isValid = false;
            }
        }
        catch (ZebiException e) {
            isValid = false;
            // Only ZebiException is converted into a violation. Other runtime exceptions propagate
            // out of isValid.
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(e.getMessage()).addConstraintViolation();
        }
        return isValid;
    }

    /**
     * Checking for valid user-typr, mode value set to input <code>SharePermissions</code>.
     *
     * @param userAclPermisssion expected to check.
     * @exception ZebiException exception is thrown if any of enum not properly set during the \
     *              share permission object creation
     */
    protected void checkPermissions(SharePermissions userAclPermisssion) {

        // sharePermissionEnum and sharePermissionMode must be non-null. A NullPointerException
        // here is not caught by isValid.
        int permType = userAclPermisssion.sharePermissionEnum.value();
        // findValue returns null for a code with no enum constant. The message lists 0,1,2
        // literally, so it must track the enum.
        if (null == Permission_type_enum.findValue(permType)) {
            throw new ZebiException(String.format("Invalid user-group type in permission: %d (allowed values are: 0,1,2)", permType));
        }

        int permMode = userAclPermisssion.sharePermissionMode.value();
        if (null == Mode_enum.findValue(permMode)) {
            throw new ZebiException(String.format("Invalid user-group type in permission: %d (allowed values are: 0,1)", permMode));
        }

        // A group list is required only for GROUP and a user list only for USER. Other permission
        // types need neither list.
        if (userAclPermisssion.sharePermissionEnum.equals(Permission_type_enum.GROUP) && StringUtil.isListEmpty(userAclPermisssion.groupList)) {
            throw new ZebiException ("If group ACL permissions requested then group list must be passed.");
        }
        if (userAclPermisssion.sharePermissionEnum.equals(Permission_type_enum.USER) && StringUtil.isListEmpty(userAclPermisssion.userList)) {
            throw new ZebiException ("If user ACL permissions requested user list must be passed.");
        }
    }

}
