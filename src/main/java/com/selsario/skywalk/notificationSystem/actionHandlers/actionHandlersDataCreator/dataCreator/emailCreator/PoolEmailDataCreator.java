/*
 * Supplies the pool-specific part of an email notification. It overrides EmailDataCreator's
 * createEventProperties hook and turns a pool event into a one-entry map of its pool name.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDataCreator.dataCreator.emailCreator;

import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventDataIF;
import com.selsario.skywalk.notificationSystem.events.pool.PoolEventIF;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class PoolEmailDataCreator extends EmailDataCreator {
	
	/**
	 * The event must be a PoolEventIF. Any other type makes the cast throw ClassCastException.
	 */
	@Override
	protected Map<String, String> createEventProperties(IEventIF notificationEvent){
		// create the pool data
	    PoolEventIF poolEventIF = (PoolEventIF) notificationEvent;
	    PoolEventDataIF eventSpecificDataIF = poolEventIF.getEventSpecificDataIF();
	      
		HashMap<String, String> properties = new HashMap<String, String>();
		// HashMap accepts null values, so a missing pool name is stored as null rather than
		// failing.
		properties.put("Pool Name", eventSpecificDataIF.getPoolName());
		return properties;
	}
}
