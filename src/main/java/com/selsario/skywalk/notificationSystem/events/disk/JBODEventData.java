/*
 * Carries one message string for an event and reports it as its only labelled row.
 */
package com.selsario.skywalk.notificationSystem.events.disk;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.AbstractEventSpecificData;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of a JBOD event: the message naming what differs between the controllers.
 */
public class JBODEventData extends AbstractEventSpecificData {
	private String message;

	public JBODEventData(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<>();
		// The flag on this row is false, and a null message is passed through as the row value.
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Message", message, false));
		return eventIdentificationData;
	}
}
