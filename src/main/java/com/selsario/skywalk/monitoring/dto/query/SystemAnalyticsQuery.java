/*
 * Adds to the inherited query fields the kind of system metric being asked for. It is held as a
 * SystemAnalyticsType constant and stays null until set.
 */
package com.selsario.skywalk.monitoring.dto.query;

import com.selsario.skywalk.monitoring.dto.query.enums.SystemAnalyticsType;

public class SystemAnalyticsQuery extends AnalyticsQuery {
    private SystemAnalyticsType systemAnalyticsType;

    public SystemAnalyticsType getSystemAnalyticsType() {
        return systemAnalyticsType;
    }

    public void setSystemAnalyticsType(SystemAnalyticsType systemAnalyticsType) {
        this.systemAnalyticsType = systemAnalyticsType;
    }
    
}
