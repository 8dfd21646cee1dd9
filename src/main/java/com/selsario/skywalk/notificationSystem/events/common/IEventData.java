package com.selsario.skywalk.notificationSystem.events.common;

/**
 * This is the base interface to signify the event_data side of
 * the event.
 *
 */
public interface IEventData {
}
