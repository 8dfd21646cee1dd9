/*
 * Holds the name and intended protocol of an iSCSI target group and reports them as identification
 * entries. ISCSIEventData appends these after any initiator and target entries.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class ISCSITargetGroupData implements IEventSpecificDataIF {

    private String targetGroupName;
    private String intendedProtocol;

    public ISCSITargetGroupData(String targetGroupName, String intendedProtocol) {
        this.targetGroupName = targetGroupName;
        this.intendedProtocol = intendedProtocol;
    }

    public String getTargetGroupName() {
        return targetGroupName;
    }

    public String getIntendedProtocol() {
        return intendedProtocol;
    }

    /**
     * The protocol entry is left out when it equals "Unknown" ignoring case, so ("tg1","Unknown")
     * yields one triplet and ("tg1","iSCSI") yields two. intendedProtocol must be non-null, since
     * equalsIgnoreCase is called on it.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
	List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
	details.add(new Triplet<String, String, Boolean>("Target Group Name", targetGroupName, true));
	if (!intendedProtocol.equalsIgnoreCase("Unknown")) {
	    details.add(new Triplet<String, String, Boolean>("Intended Protocol", intendedProtocol, true));
	}
	return details;
    }

}
