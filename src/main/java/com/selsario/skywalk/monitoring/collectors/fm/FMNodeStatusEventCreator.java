/*
 * Turns a fault-management record about a cluster node becoming reachable or unreachable into a
 * peer event. The record class picks the event type, the cluster service supplies the local and
 * peer host names for the event data, and the record's NodeName property decides which host name
 * fills the description. The two-argument constructor leaves the cluster service null, so both of
 * those hooks need the three-argument constructor.
 */
package com.selsario.skywalk.monitoring.collectors.fm;

import com.selsario.skywalk.common.IErrorCodeIF;
import com.selsario.skywalk.ha.service.ClusterService;
import com.selsario.skywalk.notificationSystem.events.EventCreatorIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;
import com.selsario.skywalk.notificationSystem.events.common.IEventTypeIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventDataIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventIF;
import com.selsario.skywalk.notificationSystem.events.peer.PeerEventTypeIF;
import com.selsario.solaris.lib.fm.FmLogRecord;
import com.selsario.solaris.lib.fm.FmRecordClass;

import java.util.HashMap;
import java.util.Map;

public class FMNodeStatusEventCreator extends AbstractFMEventCreator {

	private ClusterService clusterService;

	/**
	 * The cluster service stays null here, so createEventSpecificData and
	 * createDescriptionParameters cannot be used on instances built this way.
	 */
	public FMNodeStatusEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF) {
		super(fmLogRecord, eventCreatorIF);
	}

	public FMNodeStatusEventCreator(FmLogRecord fmLogRecord, EventCreatorIF eventCreatorIF,
			ClusterService clusterService) {
		super(fmLogRecord, eventCreatorIF);
		this.clusterService = clusterService;
	}

	@Override
	protected Map<String, Map<String, String>> createFMProperties() {
		return super.createFMProperties();
	}

	@Override
	protected IEventTypeIF createEventType() {
		String eventName = this.fmLogRecord.getRecordClass();
		FmRecordClass recordClass = FmRecordClass.fromClassName(eventName);
		IEventTypeIF eventTypeIF;
		switch (recordClass) {
		case FM_EREPORT_ZEBI_CLUSTER_NODE_REACHABLE:
			eventTypeIF = PeerEventTypeIF.PEER_NODE_UP;
			break;
		case FM_EREPORT_ZEBI_CLUSTER_NODE_UNREACHABLE:
			eventTypeIF = PeerEventTypeIF.PEER_NODE_DOWN;
			break;
		default:
			eventTypeIF = PeerEventTypeIF.UNKNOWN_NODE_EVENT;
		}

		return eventTypeIF;
	}

	@Override
	protected IEventSpecificDataIF createEventSpecificData() {

		String localHostName = clusterService.getLocalHostName();
		String peerHostName = clusterService.getPeerHostName();

		PeerEventDataIF peerEventDataIF = new PeerEventDataIF();
		peerEventDataIF.setLocalHostName(localHostName);
		peerEventDataIF.setPeerHostName(peerHostName);

		return peerEventDataIF;

	}

	@Override
	protected Class<? extends IEventIF> createEventClass() {
		return PeerEventIF.class;
	}

	@Override
	protected IErrorCodeIF getErrorCode() {
		return null;
	}

	@Override
	protected Map<String, String> createDescriptionParameters() {

		Map<String, String> fmProps = this.fmLogRecord.getProperties();
		String nodeName = fmProps.get("NodeName");
		String hostName = (clusterService.getLocalControllerName().equals(nodeName))
				? clusterService.getLocalHostName()
				: clusterService.getPeerHostName();

		Map<String, String> eventDescriptionParameters = new HashMap<>();
		eventDescriptionParameters.put("<node_name>", hostName);
		return eventDescriptionParameters;
	}

	@Override
	public String createRecommendedAction() {
		return "";

	}

}
