/*
 * Wraps an optional NasAuditEventData and forwards its identification triplets, so it can be built
 * empty and filled in later through the setter.
 */
package com.selsario.skywalk.notificationSystem.events.nasaudit;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class NasAuditEventDataWrapper implements IEventSpecificDataIF {

    private NasAuditEventData nasAuditEventData;

    /**
     * Leaves the wrapped data null until setNasAuditEventData is called.
     */
    public NasAuditEventDataWrapper() {

    }

    public NasAuditEventDataWrapper(NasAuditEventData nasAuditEventData) {
	this.nasAuditEventData = nasAuditEventData;
    }

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {

	List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();

	// Without wrapped data the result is an empty list instead of a NullPointerException;
	// exceptions from the wrapped call pass through unchanged.
	if( null != this.nasAuditEventData ) {
	    eventIdentificationData.addAll(this.nasAuditEventData.getEventIdentificationData());
	}

	return eventIdentificationData;
    }

    public NasAuditEventData getNasAuditEventData() {
	return nasAuditEventData;
    }

    public void setNasAuditEventData(NasAuditEventData nasAuditEventData) {
	this.nasAuditEventData = nasAuditEventData;
    }
}
