/*
 * Kinds of change a ServiceEvent can report.
 */
package com.selsario.skywalk.common.event;

public enum ServiceEventType {
	ADDED, CHANGED, DELETED
}
