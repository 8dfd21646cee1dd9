/*
 * Supplies the volume-specific part of an email notification. It overrides EmailDataCreator's
 * createEventProperties hook, casts the event to VolumeEventIF and returns a single-entry map of
 * the volume data's pool name.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.volume.VolumeEventIF;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class VolumeEmailDataCreator extends EmailDataCreator {
	
	/**
	 * The incoming event must be a VolumeEventIF, or the cast throws ClassCastException.
	 */
	@Override
	protected Map<String, String> createEventProperties(IEventIF notificationEvent){
		// create the volume event properties
	    VolumeEventIF volumeEventIF = (VolumeEventIF) notificationEvent;
	    VolumeEventData eventSpecificDataIF = volumeEventIF.getEventSpecificDataIF();
	      
		HashMap<String, String> properties = new HashMap<String, String>();
		// The key is "Pool Name", so volume emails label this value the same way as the other
		// creators.
		properties.put("Pool Name", eventSpecificDataIF.getPoolName());
		return properties;
	}
}
