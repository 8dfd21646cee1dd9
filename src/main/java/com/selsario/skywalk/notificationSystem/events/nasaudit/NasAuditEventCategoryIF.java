/*
 * Defines the two NAS audit event categories, each pairing a display name with a numeric code
 * (8500 or 8501) that the two getters return.
 */
package com.selsario.skywalk.notificationSystem.events.nasaudit;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum NasAuditEventCategoryIF implements IEventCategoryIF {

    NAS_AUDIT ("NAS Audit", 8500),

    /**
     * Category used by every constant in NasAuditEventTypeIF.
     */
    NAS_AUDIT_LOG_UPDATE ("NAS User Logs Update", 8501);

    private String eventTypeName;

    private Integer eventCode;

    private NasAuditEventCategoryIF(String eventTypeName, Integer eventCode) {

	this.eventTypeName = eventTypeName;
	this.eventCode = eventCode;

    }

    @Override
    public int getEventCode() {
	return eventCode;
    }

    @Override
    public String getEventCategoryName() {
	return eventTypeName;
    }

}
