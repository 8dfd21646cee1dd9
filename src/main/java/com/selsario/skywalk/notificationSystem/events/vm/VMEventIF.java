/*
 * Marks VM notification events and adds nothing to NotificationEventIF.
 */
package com.selsario.skywalk.notificationSystem.events.vm;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class VMEventIF extends NotificationEventIF {
}
