/*
 * Maps iSCSI target group failures for network bindings and pool associations to codes 33200 and
 * 33201 with a message. Each constant builds its ErrorDetails once in the constructor, and
 * getErrorDetails returns that same instance.
 */
package com.selsario.skywalk.iscsi.service;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.common.IErrorDetails;
import com.selsario.skywalk.monitoring.collectors.fm.ErrorDetails;

public enum ISCSIGroupErrorCode implements IErrorCodeIF {

    CONFLICTING_TARGET_GROUP_NETWORK_BINDINGS(33200, "Target group members have conflicting network bindings."),
    CONFLICTING_TARGET_GROUP_POOL_ASSOCIATIONS(33201, "Target group has conflicting pool associations.");

    private ErrorDetails errorDetails;

    ISCSIGroupErrorCode(int errorCode, String error) {
        errorDetails = new ErrorDetails(error, errorCode);
    }

    @Override
    public IErrorDetails getErrorDetails() {
        return errorDetails;
    }
}
