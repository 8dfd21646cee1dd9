/*
 * Narrows a notification event's specific data to ShareEventData by casting the inherited value;
 * any other stored type throws ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.share;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class ShareEventIF extends NotificationEventIF{
	
	@Override
	public ShareEventData getEventSpecificDataIF() {
		 return (ShareEventData) super.getEventSpecificDataIF();
	}
	
}
