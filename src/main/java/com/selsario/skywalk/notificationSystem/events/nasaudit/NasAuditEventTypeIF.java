/*
 * Lists the five event types for the NAS audit log update lifecycle, from not started through
 * started and done to failed or timed out, each tied to the NAS_AUDIT_LOG_UPDATE category. Every
 * constant pairs a numeric mnemonic with EventTypeData and with listener data that asks only for
 * LOG_IN_DB. EventTypeData sets the originator, result type, priority, state and a message
 * template. The getters expose these three values through IEventTypeIF.
 */
package com.selsario.skywalk.notificationSystem.events.nasaudit;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventListenerData;
import com.selsario.skywalk.notificationSystem.events.common.EventOriginatorIF;
import com.selsario.skywalk.notificationSystem.events.common.EventPriorityIF;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;
import com.selsario.skywalk.notificationSystem.events.common.EventTypeData;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;

public enum NasAuditEventTypeIF implements IEventTypeIF {

    /*
     * UPDATE AUDIT LOGS
     */
    UPDATE_AUDITLOGS_NOTSTARTED (85010,
	    new EventTypeData(
		    EventOriginatorIF.NAS_AUDIT,
		    NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE,
		    EventResultTypeIF.INFORMATION,
		    EventPriorityIF.LOW,
		    EventStateIF.INITIAL,
		    "NAS Audit logs are being prepared for update on '<array_name>'."
		    ),
	    new EventListenerData(
		    EventListenerData.LOG_IN_DB
		    )
	    ),

    /**
     * Mnemonics run from 85010 to 85014, the category code 8501 followed by one digit per
     * lifecycle step.
     */
    UPDATE_AUDITLOGS_STARTED (85011,
	    new EventTypeData(
		    EventOriginatorIF.NAS_AUDIT,
		    NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE,
		    EventResultTypeIF.INFORMATION,
		    EventPriorityIF.LOW,
		    EventStateIF.STARTED,
		    "NAS Audit log update in progress for '<array_name>'."
		    ),
	    new EventListenerData(
		    EventListenerData.LOG_IN_DB
		    )
	    ),

    UPDATE_AUDITLOGS_DONE (85012,
	    new EventTypeData(
		    EventOriginatorIF.NAS_AUDIT,
		    NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE,
		    EventResultTypeIF.INFORMATION,
		    EventPriorityIF.LOW,
		    EventStateIF.COMPLETED,
		    "NAS Audit log update done for '<array_name>'."
		    ),
	    new EventListenerData(
		    EventListenerData.LOG_IN_DB
		    )
	    ),

    /**
     * Failure and timeout both use ERROR and EventStateIF.FAILED, so only the mnemonic, the
     * priority (MEDIUM versus HIGH) and the template tell them apart. Their templates also need a
     * <failure_message> value besides <array_name>.
     */
    UPDATE_AUDITLOGS_FAILED (85013,
	    new EventTypeData(
		    EventOriginatorIF.NAS_AUDIT,
		    NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE,
		    EventResultTypeIF.ERROR,
		    EventPriorityIF.MEDIUM,
		    EventStateIF.FAILED,
		    "NAS audit log update failed on '<array_name>'. Reason : <failure_message>."
		    ),
	    new EventListenerData(
		    EventListenerData.LOG_IN_DB
		    )
	    ),

    UPDATE_AUDITLOGS_TIMEDOUT (85014,
	    new EventTypeData(
		    EventOriginatorIF.NAS_AUDIT,
		    NasAuditEventCategoryIF.NAS_AUDIT_LOG_UPDATE,
		    EventResultTypeIF.ERROR,
		    EventPriorityIF.HIGH,
		    EventStateIF.FAILED,
		    "NAS audit log update timed out on '<array_name>'. Reason : <failure_message>."
		    ),
	    new EventListenerData(
		    EventListenerData.LOG_IN_DB
		    )
	    )

    ;

    /**
     * Declared int, so the Integer constructor argument is unboxed and must not be null.
     */
    private int eventMnemonic;

    private EventTypeData eventTypeData;

    private EventListenerData eventListenerData;

    /**
     * Set only by the four-argument constructor; all five constants use the three-argument form,
     * which leaves it null.
     */
    private Class<? extends IErrorCodeIF> errorCodeIF;

    private NasAuditEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
	    EventListenerData eventListenerData, Class<? extends IErrorCodeIF> errorCodeIF) {

	this.eventMnemonic = eventMnemonic;

	this.eventTypeData = eventTypeData;

	this.eventListenerData = eventListenerData;

	this.errorCodeIF = errorCodeIF;

    }

    private NasAuditEventTypeIF(Integer eventMnemonic, EventTypeData eventTypeData,
	    EventListenerData eventListenerData) {

	this.eventMnemonic = eventMnemonic;

	this.eventTypeData = eventTypeData;

	this.eventListenerData = eventListenerData;

    }

    @Override
    public int getEventTypeMnemonic() {
	return eventMnemonic;
    }

    @Override
    public EventTypeData getEventTypeData() {
	return eventTypeData;
    }

    @Override
    public EventListenerData getEventTypeListenerData() {
	// Every constant returns listener data built from LOG_IN_DB alone.
	return eventListenerData;
    }
}
