/*
 * Validates a Volume_V1_0 by checking its protocol. A null volume fails with the default message,
 * while a bad protocol throws ZebiException, whose message replaces the default one. The check
 * methods also normalise fields in place, so a volume that passes leaves validation with its
 * protocol stripped of whitespace.
 */
package com.selsario.skywalk.common.validation;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0.Volume_V1_0;
import com.selsario.skywalk.common.exception.ZebiErrorCode;
import com.selsario.skywalk.common.exception.ZebiException;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CheckVolume_V1_0Validator
        implements ConstraintValidator<CheckVolume, Volume_V1_0>
{

    @Override
    public void initialize(
        CheckVolume constraintAnnotation
        )
    {
    }


    @Override
    public boolean isValid(
        Volume_V1_0 value,
        ConstraintValidatorContext context
        )
    {
        boolean isValid = true;
        try {
            if (value != null) {
                checkProtocol(value);
            }
            else {
                // A null volume is rejected rather than skipped, so the default annotation message
                // is reported.
                isValid = false;
            }
        }
        catch (ZebiException zebiEx) {
            isValid = false;
            context.disableDefaultConstraintViolation();
            context.buildConstraintViolationWithTemplate(zebiEx.getMessage()).addConstraintViolation();
        }
        return isValid;
    }


    /**
     * Removes all whitespace, upper-cases the size and writes it back to the volume before
     * matching, so "8 kb" is stored as "8KB" and accepted. A null size throws.
     */
    protected void checkBlockSize(
        Volume_V1_0 volume
        )
    {
        if (volume.blockSize != null) {
            volume.blockSize = volume.blockSize.replaceAll("\\s+", "").toUpperCase();
            switch (volume.blockSize) {
            case "4KB":
            case "8KB":
            case "16KB":
            case "32KB":
            case "64KB":
            case "128KB":
                return;
            default:
                break;
            }
        }
        // Reached for a null size or any size that is not listed, so both cases report the same
        // message.
        throw new ZebiException(
                "Invalid Volume block size, supported includes:4 KB, 8 KB, 16 KB, 32 KB, 64 KB and 128 KB",
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }


    protected void checkProtocol(
        Volume_V1_0 volume
        )
    {
        if (volume.protocol != null) {
            // Whitespace is removed in the stored value but case is kept, and only the switch uses
            // the upper-cased copy; " i SCSI " is stored as "iSCSI" and accepted.
            volume.protocol = volume.protocol.replaceAll("\\s+", "");
            switch (volume.protocol.toUpperCase()) {
            case "ISCSI":
            case "FC":
            case "UNKNOWN":
                return;
            default:
                break;
            }
        }
        // A null or unlisted protocol throws, with an invalid-argument error code.
        throw new ZebiException(
                "Invalid Volume Protocol suite, supported includes: iSCSI, FC and Unknown",
                ZebiErrorCode.EZEBI_INVALID_ARGUMENT);
    }
}
