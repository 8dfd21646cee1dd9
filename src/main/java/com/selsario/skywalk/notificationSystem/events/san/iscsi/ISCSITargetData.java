/*
 * Holds the name, alias, group name, intended protocol and CHAP user name of one iSCSI target. It
 * turns them into labelled identification entries, which ISCSIEventData appends after any
 * initiator entries.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ISCSITargetData implements IEventSpecificDataIF {

	private String targetName;
	private String targetAlias;
	private String targetGroupName;
	private String intendedProtocol;
	private String chapUserName;

	/**
	 * Fields are set only here and there are no setters, so the values stay fixed after
	 * construction.
	 */
	public ISCSITargetData(String targetName, String targetAlias, String targetGroupName, String intendedProtocol,
			String chapUserName) {
		this.targetName = targetName;
		this.targetAlias = targetAlias;
		this.targetGroupName = targetGroupName;
		this.intendedProtocol = intendedProtocol;
		this.chapUserName = chapUserName;
	}

	public String getTargetName() {
		return targetName;
	}

	public String getTargetAlias() {
		return targetAlias;
	}

	public String getTargetGroupName() {
		return targetGroupName;
	}

	public String getIntendedProtocol() {
		return intendedProtocol;
	}

	public String getChapUserName() {
		return chapUserName;
	}

	/**
	 * Returns four (label, value, true) triplets: target name, target group name, protocol and
	 * CHAP user name, each value added as stored. targetAlias is available through its getter but
	 * is not among these entries.
	 */
	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {

		List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		details.add(new Triplet<String, String, Boolean>("Target Name", targetName, true));
		details.add(new Triplet<String, String, Boolean>("Target Group Name", targetGroupName, true));
		details.add(new Triplet<String, String, Boolean>("Intended Protocol", intendedProtocol, true));
		details.add(new Triplet<String, String, Boolean>("Chap User Name", chapUserName, true));
		return details;
	}

}
