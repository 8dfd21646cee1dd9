package com.selsario.skywalk.notificationSystem.events.san.target_group;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines Target Group event specific data.
 */
public class TargetGroupEventData implements IEventSpecificDataIF {

    /**
     * None of these fields is checked for null, either here or when the identification list is
     * built.
     */
    private String targetName;
    private String targetGroupName;
    private String intendedProtocol;
    
    /**
     * Constructor.
     * 
     * @param targetName The Name of the target that is part if the event.
     * @param targetGroupName The Name of the target group that is part if the event.
     * @param intendedProtocol The protocol that target identifies
     */
    public TargetGroupEventData(String targetName, String targetGroupName, String intendedProtocol) {
        setTargetName(targetName);
        this.targetGroupName = targetGroupName;
        this.intendedProtocol = intendedProtocol;
    }
    
    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String gettargetGroupName() {
        return targetGroupName;
    }

    public void settargetGroupName(String targetGroupName) {
        this.targetGroupName = targetGroupName;
    }
    
    public String getIntendedProtocol() {
        return intendedProtocol;
    }

    public void setIntendedProtocol(String intendedProtocol) {
        this.intendedProtocol = intendedProtocol;
    }

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        // A new list is built on every call, with entries in this order: target name, group name,
        // then protocol.
        List<Triplet<String, String, Boolean>> details = new ArrayList<>();
        // Each entry holds a label, a value and a flag. The flag is true for every entry added
        // here.
        details.add(new Triplet<>("Target Name", targetName, true));
        details.add(new Triplet<>("Target Group Name", targetGroupName, true));
        // The protocol is listed only when it is set and is not "Unknown" in any letter case. Both
        // names are always listed, even when null.
        if (null != intendedProtocol && !intendedProtocol.equalsIgnoreCase("Unknown")) {
            details.add(new Triplet<>("Intended Protocol", intendedProtocol, true));
        }
        return details;
    }
}
