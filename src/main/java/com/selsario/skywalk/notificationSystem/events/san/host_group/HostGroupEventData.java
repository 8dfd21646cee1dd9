/*
 * Holds the host name, host group name and intended protocol of one host group event and turns
 * them into labelled identification entries. The setters let any field change between calls, and
 * getEventIdentificationData builds a fresh list on each call.
 */
package com.selsario.skywalk.notificationSystem.events.san.host_group;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class HostGroupEventData implements IEventSpecificDataIF
{
    private String hostName;
    private String hostGroupName;
    private String intendedProtocol;

    public HostGroupEventData(String hostName, String hostGroupName, String intendedProtocol)
    {
        this.hostName = hostName;
        this.hostGroupName = hostGroupName;
        this.intendedProtocol = intendedProtocol;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public String getHostGroupName()
    {
        return hostGroupName;
    }

    public void setHostGroupName(String hostGroupName)
    {
        this.hostGroupName = hostGroupName;
    }

    public String getIntendedProtocol() {
        return intendedProtocol;
    }

    public void setIntendedProtocol(String intendedProtocol)
    {
        this.intendedProtocol = intendedProtocol;
    }

    /**
     * Builds an ordered list of (label, value, true) triplets: the host name under the label
     * "Initiator Name", then the group name, then the protocol. The protocol entry is skipped when
     * it equals "Unknown" ignoring case, so ("h1","g1","UNKNOWN") yields two entries and
     * ("h1","g1","iSCSI") yields three.
     */
    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData()
    {
        List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();
        details.add(new Triplet<String, String, Boolean>("Initiator Name", hostName, true));
        details.add(new Triplet<String, String, Boolean>("Host Group Name", hostGroupName, true));
        // equalsIgnoreCase is called on intendedProtocol, so it must be non-null by this point.
        if(!intendedProtocol.equalsIgnoreCase("Unknown"))
        {
            details.add(new Triplet<String, String, Boolean>("Intended Protocol", intendedProtocol, true));
        }
        return details;
    }
}
