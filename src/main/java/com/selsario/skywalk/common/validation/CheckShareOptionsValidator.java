/*
 * Validates ShareOptions as a Bean Validation constraint: isValid rejects null, runs
 * validateShareOptions and reports the first ZebiException message as the only violation. The
 * mount point and block size are checked only when present. Quota and reservation follow the same
 * size rule, with -1 and 0 as accepted special values.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_2;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.service.BaseZFSService;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CheckShareOptionsValidator implements ConstraintValidator<CheckShareOptions, IPublicAPI_V1_2.ShareOptions> {

    public void initialize(CheckShareOptions constraintAnnotation) {

    }

    @Override
    public boolean isValid(IPublicAPI_V1_2.ShareOptions shareOptions, ConstraintValidatorContext context) {
        boolean isValid = true;
        try {
            if (null == shareOptions) {
                throw new ZebiException("Invalid ShareOptions input.", ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
            }
            validateShareOptions(shareOptions);
        } catch (ZebiException e) {
            isValid = false;
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(e.getMessage()).addConstraintViolation();
        }
        return isValid;
    }

    private void validateShareOptions(IPublicAPI_V1_2.ShareOptions shareOptions){
        if(null != shareOptions.mountPoint){
            // Mount point rules live in NameFormat.validateShareMountPoint; a null mount point
            // skips them.
            NameFormat.validateShareMountPoint(shareOptions.mountPoint);
        }

        if (null != shareOptions.blockSize){
            // Same case-insensitive set as the project block-size checks: 4K to 128K in powers of
            // two with K, KB or KiB suffixes, matched without trimming and not written back.
            switch (shareOptions.blockSize.toUpperCase()) {
                case "4KB":
                case "8KB":
                case "16KB":
                case "32KB":
                case "64KB":
                case "128KB":
                case "4K":
                case "8K":
                case "16K":
                case "32K":
                case "64K":
                case "128K":
                case "4KIB":
                case "8KIB":
                case "16KIB":
                case "32KIB":
                case "64KIB":
                case "128KIB":
                    break;
                default:
                    throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_BLOCK_SIZE_VALUE_GENERAL);

            }
        }

        // Apart from -1 and 0, any quota, including any other negative number, must be at least
        // BaseZFSService.MB.
        if(shareOptions.quota!=-1L && shareOptions.quota!=0L && shareOptions.quota < BaseZFSService.MB){
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
        }

        // Reservation follows the same rule and error code as quota.
        if(shareOptions.reservation!=-1L && shareOptions.reservation!=0L && shareOptions.reservation < BaseZFSService.MB){
            throw new ZebiException(ZebiErrorCode.EZEBI_INVALID_QUOTA_RESERVATION_VALUE);
        }
    }
}
