/*
 * Carries a Fibre Channel target's name, status and target group name for notification events,
 * with the protocol fixed to FC, and lists them as triplets that FCEventData merges.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class FCTargetData implements IEventSpecificDataIF {
    private String targetName;
    private String targetStatus;
    private String targetGroupName;
    private String intendedProtocol;

    /**
     * Arguments are stored as given without checks; intendedProtocol is not a parameter, so every
     * instance reports FC.
     */
    public FCTargetData (String targetName, String targetStatus, String targetGroupName) {
        this.targetName = targetName;
        this.targetStatus = targetStatus;
        this.targetGroupName = targetGroupName;
        this.intendedProtocol = "FC";
    }

    public String getTargetName() {
        return targetName;
    }

    public String getTargetStatus() {
        return targetStatus;
    }

    public String getTargetGroupName() {
        return targetGroupName;
    }

    public String getIntendedProtocol() {
        return intendedProtocol;
    }

    /*---------------------------------------------------
     * IEventSpecificDataIF Implementations
     ---------------------------------------------------*/

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        // Builds four rows in order, Target Name, Target Status, Target Group Name and Intended
        // Protocol, each with flag true; values pass through unchanged, null included, so a ("t1",
        // "online", "tg1") target yields t1, online, tg1 and FC.
        List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();

        details.add(new Triplet<String, String, Boolean>("Target Name", this.targetName, true));
        details.add(new Triplet<String, String, Boolean>("Target Status", this.targetStatus, true));
        details.add(new Triplet<String, String, Boolean>("Target Group Name", this.targetGroupName, true));
        details.add(new Triplet<String, String, Boolean>("Intended Protocol", this.intendedProtocol, true));

        return details;
    }
}
