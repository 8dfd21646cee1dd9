/*
 * Wraps sub-project notification events, narrowing the attached event data to SubProjectEventData
 * and reading its pool and project names. Both readers fall back to an empty string when no data
 * is attached.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.subproject;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * This class represents the main interface for all the Sub Project related Events .
 */
public class SubProjectEventIF extends NotificationEventIF{

	/**
	 * Casts the parent's data, so data of any other type throws ClassCastException.
	 */
	@Override
	public SubProjectEventData getEventSpecificDataIF () {
		return (SubProjectEventData)super.getEventSpecificDataIF();
	}
	
	/**
	 * Returns the project name rather than the sub-project name.
	 */
	public String getDatasetName() {
		SubProjectEventData subprojectEventData = (SubProjectEventData)super.getEventSpecificDataIF();
		if(subprojectEventData != null) {
			return subprojectEventData.getProjectName();
		}else {
			return "";
		}
	}
	
	public String getPoolName() {
		SubProjectEventData subprojectEventData = (SubProjectEventData)super.getEventSpecificDataIF();
		if(subprojectEventData != null) {
			return subprojectEventData.getPoolName();
		}else {
			return "";
		}
	}
}
