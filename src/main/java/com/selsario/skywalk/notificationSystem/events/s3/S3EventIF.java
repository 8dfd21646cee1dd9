/*
 * Narrows the inherited event-data getter to S3EventData by casting, so a stored payload of
 * another type raises ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.s3;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class S3EventIF extends NotificationEventIF {

	@Override
	public S3EventData getEventSpecificDataIF() {
		return (S3EventData) super.getEventSpecificDataIF();
	}
}
