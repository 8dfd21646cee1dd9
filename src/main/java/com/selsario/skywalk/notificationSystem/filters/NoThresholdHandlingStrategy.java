/*
 * Threshold strategy that yields a null threshold for every event code and target.
 */
package com.selsario.skywalk.notificationSystem.filters;

import org.springframework.stereotype.Component;

@Component
public class NoThresholdHandlingStrategy implements ThresholdHandlingStrategy {
    @Override
    public String getThreshold(String eventCode, String targetEntity) {
        return null;
    }
}
