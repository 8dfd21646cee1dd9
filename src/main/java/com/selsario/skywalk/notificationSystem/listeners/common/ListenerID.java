/*
 * Identifies each notification listener by a display name and a bean name prefix. The display name
 * is used for executor thread names and log messages.
 */
package com.selsario.skywalk.notificationSystem.listeners.common;

public enum  ListenerID {
	EMAIL_EVENT_LISTENER_ID("Email Event Listener","email"),
	DB_EVENT_LISTENER_ID("DB Event Listener", "db"),
	GUI_EVENT_LISTENER_ID("GUI Event Listener", "gui"),
	SNMP_EVENT_LISTENER_ID("SNMP Event Listener", "snmp"),
	SMIS_EVENT_LISTENER_ID("SMIS Event Listener", "smis"),
	CALL_HOME_EVENT_LISTENER_ID("Call Home Event Listener", "callHome"),
	AUDITING_NOTIFICATION_LISTENER("Auditing Notification Listener", "audit"),
	;
	
	String listenerName;
	String beanNamePrefix;
	
	/**
	 * Both values are fixed per constant; for example, the DB constant yields the name "DB Event
	 * Listener" and the prefix "db".
	 */
	private ListenerID(String listenerName,String beanNamePrefix){
		this.listenerName = listenerName;
		this.beanNamePrefix = beanNamePrefix;
	}
	
	public String getListenerName(){
		return listenerName;
	}
	public String getBeanNamePrefix(){
		return beanNamePrefix;
	}
}
