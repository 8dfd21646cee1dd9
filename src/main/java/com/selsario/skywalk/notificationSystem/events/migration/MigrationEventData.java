/*
 * Wraps an optional MigrationProcessEventData and exposes its label/value rows as this event's
 * identification data. When no process data is set, as after the no-argument constructor, the
 * result is an empty list rather than an error.
 */
package com.selsario.skywalk.notificationSystem.events.migration;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class MigrationEventData implements IEventSpecificDataIF
{
 	
    private MigrationProcessEventData migrationProcessEventData;
    
 	public MigrationEventData()
 	{
 	}
	public MigrationEventData(MigrationProcessEventData migrationProcessEventData)
	{
		this.migrationProcessEventData = migrationProcessEventData;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
 
 		// A new list is built on each call and the process rows are copied into it, so a caller
 		// changing the returned list does not alter what the next call returns.
 		List<Triplet<String,String,Boolean>> eventIdentificationData = new ArrayList<Triplet<String,String,Boolean>>();
 
 		if(migrationProcessEventData != null)
 			eventIdentificationData.addAll(migrationProcessEventData.getEventIdentificationData());
 		
 		return eventIdentificationData;
 	}
	
	public MigrationProcessEventData getMigrationProcessEventData() {
		return migrationProcessEventData;
	}

	public void setMigrationProcessEventData(MigrationProcessEventData migrationProcessEventData) {
		this.migrationProcessEventData = migrationProcessEventData;
	}
}
