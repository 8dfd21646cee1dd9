/*
 * Holds the name and host group of a Fibre Channel initiator for notification events and turns
 * them into label, value, flag triplets; the protocol is always set to FC.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class FCInitiatorData implements IEventSpecificDataIF {

    private String initiatorName;
    private String hostGroupName;
    private String intendedProtocol;

    /**
     * Neither name is checked, so a null argument passes into the identification data as a null
     * value.
     */
    public FCInitiatorData(String initiatorName, String hostGroupName) {
        this.initiatorName = initiatorName;
        this.hostGroupName = hostGroupName;
        this.intendedProtocol = "FC";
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

    /*---------------------------------------------------
     * IEventSpecificDataIF Implementations 
     ---------------------------------------------------*/

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        // Returns three rows in fixed order, Initiator Name, Host Group Name and Intended
        // Protocol, each flagged true; for ("i1", "hg1") the values are i1, hg1 and FC.
        List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();

        details.add(new Triplet<String, String, Boolean>("Initiator Name", this.initiatorName, true));
        details.add(new Triplet<String, String, Boolean>("Host Group Name", this.hostGroupName, true));
        details.add(new Triplet<String, String, Boolean>("Intended Protocol", this.intendedProtocol, true));

        return details;
    }
}
