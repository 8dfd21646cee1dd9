/*
 * Defines a single error code whose message reports that the software update differs between the
 * two controllers. It wraps code 53100 and that message in an ErrorDetails for the IErrorCodeIF
 * contract.
 */
package com.selsario.skywalk.zebiupgrade;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

public enum UpgradeFileProcessingErrorCode implements IErrorCodeIF {
    INVALID_UPLOADED_UPGRADE_FILES(53100 , 99 , "The array software update is not the same on both controllers."); // invalid combination of software updates
    
    /**
     * Unlike UpgradeErrorCode, nothing here looks a constant up by this value; it is readable only
     * through this public field.
     */
    public final int commandErrorCode;
    private ErrorDetails errorDetails;
    
    private UpgradeFileProcessingErrorCode(int code, int commandErrorCode, String error) {
        this.commandErrorCode = commandErrorCode;
        errorDetails = new ErrorDetails(error,code);
    }
    
    @Override
    public String toString() {
        return errorDetails.getErrorMessage();
    }

	@Override
	public IErrorDetails getErrorDetails() {
		return errorDetails;
	}
}
