/*
 * Narrows an IPMI event's specific data to FMEventData; a payload of another class makes the cast
 * throw ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.ipmi;

import com.selsario.skywalk.notificationSystem.events.common.FMEventData;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class IPMIEventIF extends NotificationEventIF {

	@Override
	public FMEventData getEventSpecificDataIF() {
		return (FMEventData)super.getEventSpecificDataIF();
	}
	
}
