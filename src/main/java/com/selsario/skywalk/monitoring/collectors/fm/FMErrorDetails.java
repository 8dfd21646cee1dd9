/*
 * Extends ErrorDetails with the record class an error belongs to. The three package-private
 * constructors pass the message, code and optional priority and listener data to the base class.
 * They then store the record class that FMErrorCode.fromFmRecordClass compares against.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.solaris.lib.fm.FmRecordClass;

public class FMErrorDetails extends ErrorDetails implements IFMErrorDetails {
    private FmRecordClass fmRecordClass;

    FMErrorDetails(FmRecordClass fmRecordClass, String error, int errorCode) {
        super(error, errorCode);
        this.fmRecordClass = fmRecordClass;
    }

    FMErrorDetails(FmRecordClass fmRecordClass, String error, int errorCode, EventPriorityIF eventPriorityIF) {
        super(error, errorCode, eventPriorityIF);
        this.fmRecordClass = fmRecordClass;
    }

    FMErrorDetails(FmRecordClass fmRecordClass, String error, int errorCode, EventPriorityIF eventPriorityIF, EventListenerData eventListenerData) {
        super(error, errorCode, eventPriorityIF, eventListenerData);
        this.fmRecordClass = fmRecordClass;
    }

    @Override
    public FmRecordClass getFmRecordClass() {
        return fmRecordClass;
    }

}
