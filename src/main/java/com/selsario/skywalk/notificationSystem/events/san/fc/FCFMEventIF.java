/*
 * Narrows the event-specific data getter of NotificationEventIF to FMEventData by casting what the
 * parent returns, so any other stored type throws ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class FCFMEventIF extends NotificationEventIF {

	@Override
	public FMEventData getEventSpecificDataIF() {
			return (FMEventData) super.getEventSpecificDataIF();
	}
}
