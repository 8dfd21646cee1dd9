/*
 * Maps memory and interconnect fault record classes to error messages and codes 35000 to 35009.
 * Each constant wraps an FMErrorDetails built by the constructor that matches its argument count.
 * Priority and listener data are therefore given only for memory CE, parity and redundant errors
 * (medium, with audit logging) and for address parity (critical). Elsewhere they are left to
 * ErrorDetails. fromFmRecordClass maps a record class back to its constant.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.solaris.lib.fm.FmRecordClass;

public enum FMErrorCode implements IErrorCodeIF {
    UNKNOWN_MEMORY_ERROR(FmRecordClass.FM_EREPORT_MEMORY_UNKNOWN, "Unknown memory error occurred.", 35000),
    INTERCONNECT_MEMORY_ERROR(FmRecordClass.FM_EREPORT_INTERCONNECT, "Interconnect error occurred.", 35001),
    MEMORY_SPARE(FmRecordClass.FM_EREPORT_MEMORY_SPARE, "Spare memory error occurred.", 35002),
    MEMORY_UE(FmRecordClass.FM_EREPORT_MEMORY_UE, "Memory UE error occurred.", 35003),
    MEMORY_CE(FmRecordClass.FM_EREPORT_MEMORY_CE, "Memory CE error occurred.", 35004, EventPriorityIF.MEDIUM, new EventListenerData(EventListenerData.LOG_AUDIT)),
    MEMORY_PARITY(FmRecordClass.FM_EREPORT_MEMORY_PARITY, "Memory parity error occurred.", 35005, EventPriorityIF.MEDIUM, new EventListenerData(EventListenerData.LOG_AUDIT)),
    ADDRESS_PARITY(FmRecordClass.FM_EREPORT_MEMORY_ADDRESS_PARITY, "Memory address parity error occurred.", 35006, EventPriorityIF.CRITICAL),
    MEMORY_REDUNDANT(FmRecordClass.FM_EREPORT_MEMORY_REDUNDANT, "Memory redundant error occurred.", 35007, EventPriorityIF.MEDIUM, new EventListenerData(EventListenerData.LOG_AUDIT)),
    MEMORY_BAD_ADDRESS(FmRecordClass.FM_EREPORT_MEMORY_BAD_ADDRESS, "Bad address memory error occurred.", 35008),
    MEMORY_BAD_ID(FmRecordClass.FM_EREPORT_MEMORY_BAD_ID, "Bad Id memory error occurred.", 35009);

    private FMErrorDetails fmErrorDetails;

    private FMErrorCode(FmRecordClass fmRecordClass, String error, int errorCode) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode);
    }

    private FMErrorCode(FmRecordClass fmRecordClass, String error, int errorCode, EventPriorityIF eventPriorityIF) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode, eventPriorityIF);
    }

    private FMErrorCode(FmRecordClass fmRecordClass, String error, int errorCode, EventPriorityIF eventPriorityIF, EventListenerData eventListenerData) {
        this.fmErrorDetails = new FMErrorDetails(fmRecordClass, error, errorCode, eventPriorityIF, eventListenerData);
    }

    @Override
    public IFMErrorDetails getErrorDetails() {
        return fmErrorDetails;
    }

    /**
     * Scans the constants in declaration order and returns the first whose record class equals the
     * argument. It returns null when none does, including for a null argument.
     */
    public static FMErrorCode fromFmRecordClass(FmRecordClass fmRecordClass) {
        FMErrorCode[] values = FMErrorCode.values();
        for (FMErrorCode fmError : values) {
            if (fmError.getErrorDetails().getFmRecordClass().equals(fmRecordClass)) {
                return fmError;
            }
        }
        return null;
    }
}
