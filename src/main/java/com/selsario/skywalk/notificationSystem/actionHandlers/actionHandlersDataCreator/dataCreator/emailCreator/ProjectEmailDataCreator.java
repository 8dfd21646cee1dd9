/*
 * Supplies the project-specific part of an email notification. It overrides EmailDataCreator's
 * createEventProperties hook, casts the event to ProjectEventIF and returns a one-entry map that
 * holds the pool name from the event's ProjectEventData.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.project.ProjectEventIF;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ProjectEmailDataCreator extends EmailDataCreator {
	
	/**
	 * The incoming event must be a ProjectEventIF, or the cast throws ClassCastException.
	 */
	@Override
	protected Map<String, String> createEventProperties(IEventIF notificationEvent){
		// create the project event properties
	    ProjectEventIF projectEventIF = (ProjectEventIF) notificationEvent;
	    ProjectEventData eventSpecificDataIF = projectEventIF.getEventSpecificDataIF();
	      
		HashMap<String, String> properties = new HashMap<String, String>();
		// The key is "Pool Name", the same label the pool, share and volume creators use for this
		// value.
		properties.put("Pool Name", eventSpecificDataIF.getPoolName());
		return properties;
	}
}
