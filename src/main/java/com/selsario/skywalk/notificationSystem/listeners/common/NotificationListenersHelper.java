/*
 * Decides whether dispatching an event should block until its listener task finishes. It returns
 * true for events of one upgrade category, or whenever the event itself asks to wait; the category
 * must not be null.
 */
package com.selsario.skywalk.notificationSystem.listeners.common;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.upgrade.UpgradeEventCategoryIF;

public class NotificationListenersHelper {
	
	public static boolean waitForNotificationProcessingCompletion(IEventIF eventIF)
	{
	    IEventCategoryIF eventCategory = eventIF.getEventCategory();
	    return eventCategory.equals(UpgradeEventCategoryIF.INTELLI_FLASH_UPGRADE) || eventIF.isWaitForTaskThreadToFinish();
	}
}
