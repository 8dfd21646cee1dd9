/*
 * Adds nothing to PoolUsageStat beyond its own serialVersionUID and a no-argument constructor.
 */
package com.selsario.skywalk.analytic.dto;

import com.selsario.skywalk.usageReports.dto.PoolUsageStat;

public class SpaceUsageWidgetData extends PoolUsageStat {
    private static final long serialVersionUID = 1L;

	public SpaceUsageWidgetData() {
    	super();
    }   
}
