/*
 * Declares a single entry point that takes an event and notifies on it.
 */
package com.selsario.skywalk.notificationSystem.common;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;

public interface INotificationService {
	void notify(IEventIF notificationEvent);
}
