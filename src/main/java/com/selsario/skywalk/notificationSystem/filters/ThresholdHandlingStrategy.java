/*
 * Contract for resolving the threshold text that applies to an event code and target.
 */
package com.selsario.skywalk.notificationSystem.filters;

public interface ThresholdHandlingStrategy {

    String getThreshold(String eventCode, String eventTarget);
}
