/*
 * Supplies the share-specific part of an email notification. It overrides EmailDataCreator's
 * createEventProperties hook, casts the event to ShareEventIF and returns a single-entry map of
 * the share data's pool name.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventData;
import com.selsario.skywalk.notificationSystem.events.datasets.share.ShareEventIF;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ShareEmailDataCreator extends EmailDataCreator {
	
	/**
	 * A non-share event fails the cast with ClassCastException.
	 */
	@Override
	protected Map<String, String> createEventProperties(IEventIF notificationEvent){
		// create the share event properties
	    ShareEventIF shareEventIF = (ShareEventIF) notificationEvent;
	    ShareEventData eventSpecificDataIF = shareEventIF.getEventSpecificDataIF();
	      
		HashMap<String, String> properties = new HashMap<String, String>();
		// The key is "Pool Name", so share emails label this value the same way as pool emails.
		properties.put("Pool Name", eventSpecificDataIF.getPoolName());
		return properties;
	}
}
