package com.selsario.skywalk.notificationSystem.events.common;

/**
 * Marker interface for precise data of an event.
 *
 */
public interface IEventPreciseData {

}
