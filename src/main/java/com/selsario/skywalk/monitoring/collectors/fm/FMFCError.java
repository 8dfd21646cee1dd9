/*
 * Ties FC fault-management record classes to error details: each constant builds one
 * FMErrorDetails, and fromFmRecordClass finds a constant by scanning values().
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.solaris.lib.fm.FmRecordClass;

public enum FMFCError implements IErrorCodeIF {

    FC_PORT_OFFLINE (FmRecordClass.FM_EREPORT_FC_PORT_OFFLINE, "FC Port is offline.", 25000);

    private FMErrorDetails fmErrorDetails;

    private FMFCError(FmRecordClass fmRecordClass, String error, int errorCode) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode);
    }

    @Override
    public IFMErrorDetails getErrorDetails() {
        return this.fmErrorDetails;
    }

    public static FMFCError fromFmRecordClass(FmRecordClass fmRecord) {
        FMFCError[] values = FMFCError.values();
        for (FMFCError fmError : values) {
            if (fmError.getErrorDetails().getFmRecordClass().equals(fmRecord)) {
                return fmError;
            }
        }
        // Null means no constant matches; only port-offline is listed, so online and
        // ID-ack-failure classes end here.
        return null;
    }


}
