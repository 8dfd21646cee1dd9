package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * A generic class for all disk related events
 * 
 */
public class DiskEventIF extends NotificationEventIF {

}
