/*
 * Holds a change notification: the object that fired it and its ADDED, CHANGED or DELETED type.
 * The no-argument constructor followed by init builds the same state in two steps.
 */
package com.selsario.skywalk.common.event;

public class ServiceEvent {
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;
	public ServiceEventType eventType;
	private Object source;

	public ServiceEvent(Object source, ServiceEventType eventType) {
		init(source, eventType);
	}

	public ServiceEvent() {
	}

	public void init(Object source, ServiceEventType eventType) {
		this.source = source;
		this.eventType = eventType;
	}

	public Object getSource() {
		return source;
	}

	/**
	 * Every instance of one event class gets the same hash, whatever its source or type.
	 */
	@Override
	public int hashCode() {
		return this.getClass().getSimpleName().hashCode();
	}

}
