/*
 * Narrows the inherited event-specific data getter to SnapshotEventData by casting, which throws
 * ClassCastException if other data was stored.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.snapshot;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class SnapshotEventIF extends NotificationEventIF {

	/**
	 * Returns the event specific data as SnapshotEventData.
	 */
	@Override
	public SnapshotEventData getEventSpecificDataIF(){
		return (SnapshotEventData)super.getEventSpecificDataIF();
	}
}
