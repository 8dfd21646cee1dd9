package com.selsario.skywalk.notificationSystem.filters;

/**
 * Since, there is no applicable threshold for a data set, we use no threshold.
 *
 */
public class NoThreshold implements ICriteriaKey {
}
