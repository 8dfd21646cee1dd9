/*
 * Carries the outcome of connecting to a set of servers and turns it into five labelled string
 * triplets for an event. The triplets come in a fixed order: connected servers, failed servers,
 * errors, message and source server. The three lists are flattened by convertToString first, and
 * the third value of each triplet is true only for the failure and error entries.
 */
package com.selsario.skywalk.notificationSystem.events.intelliFlash;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ServerConnectEventData implements IEventSpecificDataIF {
	private List<String> connectedServers;

	private List<String> failedConnectServers;
	private List<String> connectErrors;
	private String message;
	private String sourceServer;

	public ServerConnectEventData(List<String> connectedServers, List<String> failedConnectServers,
			List<String> connectErrors, String message, String sourceServer) {
		super();
		this.connectedServers = connectedServers;
		this.failedConnectServers = failedConnectServers;
		this.connectErrors = connectErrors;
		this.message = message;
		this.sourceServer = sourceServer;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();
		eventIdentificationData
				.add(new Triplet<String, String, Boolean>("Connected Servers", convertToString(connectedServers), false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Connection Failure Servers",
				convertToString(failedConnectServers), true));
		eventIdentificationData
				.add(new Triplet<String, String, Boolean>("Connection Errors", convertToString(connectErrors), true));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Message", message, false));
		eventIdentificationData.add(new Triplet<String, String, Boolean>("Source_server", sourceServer, false));
		return eventIdentificationData;
	}

	/**
	 * Joins the list with newlines, so [a, b] gives a, then a newline, then b; the first flag
	 * keeps a newline from leading the text. An empty list gives null rather than an empty string.
	 * A null list throws NullPointerException at isEmpty, so every list passed to the constructor
	 * must be non-null.
	 */
	private String convertToString(List<String> inputList) {
		String finalMessage = "";
		boolean first = true;
		if (inputList.isEmpty()) {
			return null;
		}
		for (String message : inputList) {
			if (first) {
				finalMessage = finalMessage.concat(message);
				first = false;
			} else {
				finalMessage = finalMessage.concat("\n").concat(message);
			}
		}
		return finalMessage;

	}
}
