/*
 * Narrows the inherited event-specific data getter to VolumeEventData by casting; the cast throws
 * ClassCastException if another data type was stored.
 */
package com.selsario.skywalk.notificationSystem.events.datasets.volume;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class VolumeEventIF extends NotificationEventIF
 {
     
	public VolumeEventIF() 
	{ 
		super();
	}	
	@Override
	public VolumeEventData getEventSpecificDataIF()
        {
            return((VolumeEventData)super.getEventSpecificDataIF());
        }
	
}
