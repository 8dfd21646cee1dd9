/*
 * Registers the SMIS listener as a Spring component. It keeps the base listener's event handling
 * unchanged and only supplies its own ID, SMIS_EVENT_LISTENER_ID.
 */
package com.selsario.skywalk.notificationSystem.listeners.smisNotificationListener;

import com.selsario.skywalk.notificationSystem.listeners.common.ListenerID;
import com.selsario.skywalk.notificationSystem.listeners.dbListener.AbstractNotificationListener;

import org.springframework.stereotype.Component;

@Component
public class SMISNotificationListener extends AbstractNotificationListener {

	public final ListenerID listenerID = ListenerID.SMIS_EVENT_LISTENER_ID;

	/**
	 * The executor is set up once for each instance, at construction.
	 */
	public SMISNotificationListener() {
		createThreadExecutor();
	}

	@Override
	public ListenerID getListenerID() {
		return listenerID;
	}
}
