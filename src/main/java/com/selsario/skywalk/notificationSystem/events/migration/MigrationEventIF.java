/*
 * Narrows a migration event's payload and event type to MigrationEventData and
 * MigrationEventTypeIF by casting; either cast throws ClassCastException if the base class holds
 * another kind.
 */
package com.selsario.skywalk.notificationSystem.events.migration;

import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

public class MigrationEventIF extends NotificationEventIF{

   @Override
   public MigrationEventData getEventSpecificDataIF()
   {
      return (MigrationEventData)super.getEventSpecificDataIF();
   }
   
	@Override
	public MigrationEventTypeIF getEventType() {
		return (MigrationEventTypeIF)super.getEventType();
	}
}
