/*
 * Enumerates upgrade outcomes, each pairing a numeric code and a message held in an ErrorDetails
 * for the IErrorCodeIF contract. Each also carries a separate command code that fromCommandCode
 * matches against, and toString yields the message rather than the constant name.
 */
package com.selsario.skywalk.zebiupgrade;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

public enum UpgradeErrorCode implements IErrorCodeIF {
    UPG_LAUNCHED(53001 , 0 , "Upgrade Launched."),
    INVALID_UPGRADE_DIRECTORY_PATH(53003 , 3 , "Upgrade Aborted! Invalid upgrade package provided for upgrade."),
    UPG_ERR_INVALID_CONF(53004 , 4 , "Upgrade Aborted! Invalid configuration in upgrade package."),
    UPG_ERR_NO_ZEBI_VERSION(53005 , 5 , "Upgrade Aborted! Invalid Software version for Upgrade."),
    UPG_ERR_UPGRADED(53006 , 6 , "Upgrade Aborted! Upgrade error occurred."),
    UPG_ERR_VER_UNSUPPORTED(53007 , 7 , "Upgrade Aborted! Unsupported Software version for upgrade."),
    UPG_PKG_EXTRACT_FAILED(53009 , 9 , "Upgrade package {} extraction failed. File may be invalid."),
    UPGRADE_LAUNCHER_SCRIPT_MISSING(53010 , 103 , "Upgrade Aborted! Upgrade launcher script missing."),
    INVALID_SCRIPT_PERMISSION(53011 , 255 , "Upgrade Aborted! Invalid Permissions"),
    UNKNOWN_ERROR(53000 , -999 , "Unknown error code received from upgrade launcher");
    
    /**
     * Matched by fromCommandCode; the values are distinct across the constants, so at most one
     * constant can match a given number.
     */
    public final int commandErrorCode;
    private ErrorDetails errorDetails;
    
    private UpgradeErrorCode(int code, int commandErrorCode, String error) {
        this.commandErrorCode = commandErrorCode;
        errorDetails = new ErrorDetails(error,code);
    }

    /**
     * Scans the constants in declaration order and returns the one whose command code matches; any
     * unlisted number gives UNKNOWN_ERROR, e.g. 103 gives UPGRADE_LAUNCHER_SCRIPT_MISSING while 1
     * gives UNKNOWN_ERROR.
     */
    public static UpgradeErrorCode fromCommandCode(int commandErrorCode) {
        for(UpgradeErrorCode e : UpgradeErrorCode.class.getEnumConstants()) {
            if(e.commandErrorCode == commandErrorCode) return e;
        }
        return UNKNOWN_ERROR;
    }

    @Override
    public String toString() {
        // Because this returns the message, use name() rather than toString() wherever the
        // constant name is needed, e.g. for valueOf.
        return errorDetails.getErrorMessage();
    }

	@Override
	public IErrorDetails getErrorDetails() {
		return errorDetails;
	}
}
