package com.selsario.skywalk.notificationSystem.events.syncrep;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a class which just holds sync rep event data which can be used while sending external notifications
 * (like in case of email and syslog).
 */
public class SyncRepEventData implements IEventSpecificDataIF {

    private SyncRepProcessEventData syncRepProcessEventData;

    /**
     * With no process data, getEventIdentificationData returns an empty list rather than null.
     */
    public SyncRepEventData() {
	this.syncRepProcessEventData = null;
    }

    public SyncRepEventData(SyncRepProcessEventData syncRepProcessEventData) {
	this.syncRepProcessEventData = syncRepProcessEventData;
    }

    /**
     * Builds a new list on every call, so callers may add to or remove from the result without
     * changing this object.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
	List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();

	if(syncRepProcessEventData != null) {
	    eventIdentificationData.addAll(syncRepProcessEventData.getEventIdentificationData());
	}

	return eventIdentificationData;
    }

    public SyncRepProcessEventData getSyncRepProcessEventData() {
	return syncRepProcessEventData;
    }

    /**
     * Replaces the same field that getSyncRepProcessEventData returns.
     */
    public void setMigrationProcessEventData(SyncRepProcessEventData syncRepProcessEventData) {
	this.syncRepProcessEventData = syncRepProcessEventData;
    }

}
