/*
 * Holds the initiator name, host group name, intended protocol and CHAP user name of one iSCSI
 * initiator event and reports them as labelled identification entries. ISCSIEventData includes
 * these entries when it is built from this object.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ISCSIInitiatorData implements IEventSpecificDataIF
{

	private String initiatorName;
	private String hostGroupName;
	private String intendedProtocol;
	private String chapUserName;

	public ISCSIInitiatorData(String initiatorName, String hostGroupName, String intendedProtocol,
			String chapUserName) {
		this.initiatorName = initiatorName;
		this.hostGroupName = hostGroupName;
		this.intendedProtocol= intendedProtocol;
		this.chapUserName = chapUserName;

	}

	public String getInitiatorName() {
		return initiatorName;
	}

	public String getHostGroupName() {
		return hostGroupName;
	}

	public String getIntendedProtocol() {
		return intendedProtocol;
	}

	public String getChapUserName() {
		return chapUserName;
	}

	/**
	 * Always returns four (label, value, true) triplets in a fixed order, each value added as
	 * stored with no null check. Unlike HostGroupEventData, the protocol entry is kept even when
	 * it reads "Unknown".
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {

		List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		details.add(new Triplet<String, String, Boolean>("Initiator Name", initiatorName, true));
		details.add(new Triplet<String, String, Boolean>("Host Group Name", hostGroupName, true));
		details.add(new Triplet<String, String, Boolean>("Intended Protocol", intendedProtocol, true));
		details.add(new Triplet<String, String, Boolean>("Chap User Name", chapUserName, true));

		return details;
	}

}
