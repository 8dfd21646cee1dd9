/*
 * Narrows the event-specific data held by the parent notification event to FMEventData, so NVDIMM
 * callers get the typed value.
 */
package com.selsario.skywalk.notificationSystem.events.nvdimm;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * Notification event for the NVDIMM domain.
 *
 */
public class NVDIMMEventIF extends NotificationEventIF {

	@Override
	public FMEventData getEventSpecificDataIF() {
		// A plain cast: null passes through, and any other data type throws ClassCastException.
		return (FMEventData) super.getEventSpecificDataIF();
	}
}
