/*
 * Holds the state of a NAS audit for an array, its local node, an optional peer node and the pools
 * involved, and renders it as an ordered list of labelled triplets for an event. Host status text
 * is not stored per node but looked up in statusMessages by node name, so the map keys and the
 * node names must agree.
 */
package com.selsario.skywalk.notificationSystem.events.nasaudit;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NasAuditEventData implements IEventSpecificDataIF {

    private String localNodeName;
    private String peerNodeName;
    private List<String> poolNames;
    private String arrayName;
    private String stateDescription;
    private Map<String, String> statusMessages;

    public NasAuditEventData(List<String> poolNames, String localNodeName, String peerNodeName, String arrayName, String stateDescription, Map<String, String> statusMessages) {
	this.localNodeName = localNodeName;
	this.peerNodeName = peerNodeName;
	this.poolNames = poolNames;
	this.arrayName = arrayName;
	this.stateDescription = stateDescription;
	this.statusMessages = statusMessages;
    }

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {

	List<Triplet<String, String, Boolean>> eventIdentificationData = new ArrayList<Triplet<String, String, Boolean>>();

	eventIdentificationData.add(new Triplet<String, String, Boolean>("Local Host Name", localNodeName, true));
	// A node name absent from statusMessages yields a null status, and a null map throws
	// NullPointerException here.
	eventIdentificationData.add(new Triplet<String, String, Boolean>("Local Host status", statusMessages.get(localNodeName), true));

	// The peer name and status are added only when StringUtil.isWhite rejects peerNodeName, so a
	// single-node setup yields no peer entries.
	if ( ! StringUtil.isWhite(peerNodeName) ) {
	    eventIdentificationData.add(new Triplet<String, String, Boolean>("Peer Host Name", peerNodeName, true));
	    eventIdentificationData.add(new Triplet<String, String, Boolean>("Peer Host status", statusMessages.get(peerNodeName), true));
	}

	if( ! StringUtil.isListEmpty(poolNames) ) {
	    // List.toString puts the names in brackets, e.g. [pool1, pool2] for an ArrayList.
	    eventIdentificationData.add(new Triplet<String, String, Boolean>("Pool Names", poolNames.toString(), true));
	}
	eventIdentificationData.add(new Triplet<String, String, Boolean>("Array Name", arrayName, true));
	eventIdentificationData.add(new Triplet<String, String, Boolean>("NAS Audit State", stateDescription, true));

	return eventIdentificationData;
    }
}
