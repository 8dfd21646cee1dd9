/*
 * Contract for listeners: receive a dispatched event, report their ID, and handle follow-up work
 * after dispatch.
 */
package com.selsario.skywalk.notificationSystem.listeners.common;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;

public interface INotificationListener {
	void eventDispatched(IEventIF notificationEvent);
	ListenerID getListenerID();
	void postDispatchEvent(IEventIF eventIF);
}
