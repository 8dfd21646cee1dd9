/*
 * Enumerates the SAS error codes, tying four FM record classes to a message and a numeric code in
 * the 83500–83503 range.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.solaris.lib.fm.FmRecordClass;

/**
 * SAS error codes mapped to their FM record classes.
 */

public enum FMSasError implements IErrorCodeIF{

    SAS_EXPANDER_FAILURE (FmRecordClass.FM_EREPORT_SAS_EXPANDER_FAIL,"Expander failure.",83500),
    SAS_EXPANDER_OFFLINE (FmRecordClass.FM_EREPORT_SAS_EXPANDER_OFFLINE,"Expander offline.",83501),
    SAS_CONNECTOR_OFFLINE (FmRecordClass.FM_EREPORT_SAS_CONNECTOR_OFFLINE,"Connector offline.",83502),
    SAS_PHYDEV_OFFLINE (FmRecordClass.FM_EREPORT_SAS_PHY_OFFLINE,"Physical Link offline.",83503);

    /**
     * Each constant builds its own details object when the enum is initialised.
     */
    private FMErrorDetails fmErrorDetails;

    private FMSasError(FmRecordClass fmRecordClass, String error, int errorCode) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode);
    }

    @Override
    public IFMErrorDetails getErrorDetails() {
        return this.fmErrorDetails;
    }

    /**
     * Linear search that returns the first constant whose record class equals the argument. It
     * returns null for classes without a SAS error, such as expander online or PHY warning.
     */
    public static FMSasError fromFmRecordClass(FmRecordClass fmRecord){
        FMSasError[] values = FMSasError.values();
        for (FMSasError fmError: values) {
            if (fmError.getErrorDetails().getFmRecordClass().equals(fmRecord))
                return fmError;
        }
        return null;
    }

}
