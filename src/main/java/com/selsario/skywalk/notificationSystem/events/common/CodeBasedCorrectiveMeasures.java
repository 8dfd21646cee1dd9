package com.selsario.skywalk.notificationSystem.events.common;

/**
 * Marker interface.
 */
public interface CodeBasedCorrectiveMeasures {

}
