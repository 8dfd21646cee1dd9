/*
 * Exposes a project notification event with project-typed data and, through DatasetUsageCollector,
 * as a usage source. Each method casts the superclass's event-specific data to ProjectEventData
 * and reads one value from it, so data of any other type fails with ClassCastException.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.project;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.DatasetUsageCollector;

public class ProjectEventIF extends NotificationEventIF implements DatasetUsageCollector{

    @Override
    public ProjectEventData getEventSpecificDataIF() {
        return (ProjectEventData)super.getEventSpecificDataIF();
    }

	@Override
	public String getDatasetName() {
		ProjectEventData projectEventData = (ProjectEventData)super.getEventSpecificDataIF();
		return projectEventData.getProjectName();
	}

	@Override
	public String getCurrentUsage() {
		ProjectEventData projectEventData = (ProjectEventData)super.getEventSpecificDataIF();
		String usedPercentage = projectEventData.getUsedPercentage();
		if(StringUtil.isEmpty(usedPercentage)) {
			return String.valueOf(0);	
		} else {
			return projectEventData.getUsedPercentage();
		}
	}

	@Override
	public String getPoolName() {
		ProjectEventData projectEventData = (ProjectEventData)super.getEventSpecificDataIF();
		return projectEventData.getPoolName();
	}
}
