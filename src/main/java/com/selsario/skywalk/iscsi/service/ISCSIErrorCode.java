/*
 * Maps iSCSI target network-binding failures to codes 33000 and 33001 with a message. Each
 * constant wraps these in one ErrorDetails, built once in the constructor, and getErrorDetails
 * returns that same instance.
 */
package com.selsario.skywalk.iscsi.service;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

public enum ISCSIErrorCode implements IErrorCodeIF {

    INCOMPATIBLE_TARGET_NETWORK_BINDINGS(33000, "ISCSI target has incompatible network bindings."),
    CONFLICTING_TARGET_NETWORK_BINDINGS(33001, "ISCSI target has conflicting network bindings.");

    private ErrorDetails errorDetails;

    ISCSIErrorCode(int errorCode, String error) {
        errorDetails = new ErrorDetails(error, errorCode);
    }

    @Override
    public IErrorDetails getErrorDetails() {
        return errorDetails;
    }
}
