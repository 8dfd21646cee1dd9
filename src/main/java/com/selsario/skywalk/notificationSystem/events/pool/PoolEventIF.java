/*
 * Pool notification event whose getter casts the inherited event-specific data to PoolEventDataIF,
 * throwing ClassCastException for any other non-null type.
 */
package com.selsario.skywalk.notificationSystem.events.pool;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class PoolEventIF extends NotificationEventIF {

	@Override
	public PoolEventDataIF getEventSpecificDataIF() {
		return (PoolEventDataIF) super.getEventSpecificDataIF();
	}
}
