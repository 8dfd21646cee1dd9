/*
 * Narrows the parent event's specific data to PeerEventDataIF by casting it, so callers get typed
 * peer fields.
 */
package com.selsario.skywalk.notificationSystem.events.peer;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class PeerEventIF extends NotificationEventIF {

	@Override
	public PeerEventDataIF getEventSpecificDataIF() {

		return (PeerEventDataIF) super.getEventSpecificDataIF();
	}
}
