/*
 * Carries a minimum and a maximum bound as a criteria key; both can be set freely, and nothing
 * checks that the minimum is below the maximum.
 */
package com.selsario.skywalk.notificationSystem.filters;

/**
 * A threshold range [minimum, maximum) that ThresholdCriteria matches a threshold value against.
 */
public class ThresholdRangeKey implements ICriteriaKey {

    private double minimum;
    private double maximum;

    /**
     * Leaves both bounds at 0.0 until the setters are called.
     */
    public ThresholdRangeKey() {
    }

    public ThresholdRangeKey(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }
}
