/*
 * Narrows the inherited event-specific data to ACLEventData by casting; any other stored type
 * makes the getter throw ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.acl;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class ACLEventIF extends NotificationEventIF {

	public ACLEventData getEventSpecificDataIF() {
		return (ACLEventData) super.getEventSpecificDataIF();
	}
}
