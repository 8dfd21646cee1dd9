/*
 * Wraps the specific data of one iSCSI event. Each constructor stores just one of initiator,
 * target or target-group data, and an optional error text can be attached afterwards with
 * setError. getEventIdentificationData joins the entries of whichever part is set and then adds
 * the error.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ISCSIEventData implements IEventSpecificDataIF {

	private ISCSIInitiatorData initiatorData;
	private ISCSITargetData targetData;
	private ISCSITargetGroupData targetGroupData;
	private String error;

	public ISCSIEventData(ISCSIInitiatorData iscsiInitiatorData) {
		this.initiatorData = iscsiInitiatorData;
	}

	public ISCSIEventData(ISCSITargetData iscsiTargetData) {
		this.targetData = iscsiTargetData;
	}

	public ISCSIEventData(ISCSITargetGroupData iscsiTargetGroupData) {
		this.targetGroupData = iscsiTargetGroupData;
	}

	public ISCSIInitiatorData getInitiatorData() {
		return initiatorData;
	}

	public ISCSITargetData getTargetData() {
		return targetData;
	}

	public ISCSITargetGroupData getTargetGroupData() {
		return targetGroupData;
	}

	@Override
	public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
		List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
		// Parts are appended in a fixed order: initiator, then target, then target group. A null
		// part adds nothing, and an exception from a part's own method propagates to the caller.
		if(initiatorData != null) {
			details.addAll(initiatorData.getEventIdentificationData());
		}
		if (targetData != null) {
			details.addAll(targetData.getEventIdentificationData());
		}
		if (targetGroupData != null) {
			details.addAll(targetGroupData.getEventIdentificationData());
		}
		// The Error entry is added only when StringUtil.isWhite reports the text as not white. A
		// target event with an error set therefore yields four target entries plus one Error
		// entry.
		if(!StringUtil.isWhite(error)) {
			details.add(new Triplet<String, String, Boolean>("Error", error, true));
		}
		return details;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
