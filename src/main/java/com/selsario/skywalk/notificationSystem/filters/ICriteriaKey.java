package com.selsario.skywalk.notificationSystem.filters;

/**
 * Contract that all the Criteria Keys must implement.
 * Marker interface to group all criteria types.
 */
public interface ICriteriaKey {
}
