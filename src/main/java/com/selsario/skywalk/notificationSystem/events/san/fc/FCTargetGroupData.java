/*
 * Holds a Fibre Channel target group name for notification events, with the protocol set to FC,
 * and lists it as label, value, flag triplets that FCEventData merges.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class FCTargetGroupData  implements IEventSpecificDataIF {
    private String targetGroupName;
    private String intendedProtocol;

    public FCTargetGroupData(String targetGroupName) {
        this.targetGroupName = targetGroupName;
        this.intendedProtocol = "FC";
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
        // Always lists the group name first; the protocol row follows only when the protocol does
        // not equal Unknown ignoring case, and with the constructor's FC it is added, giving two
        // rows.
        List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();

        details.add(new Triplet<String, String, Boolean>("Target Group Name", this.targetGroupName, true));

        if (!intendedProtocol.equalsIgnoreCase("Unknown")) {
            details.add(new Triplet<String, String, Boolean>("Intended Protocol", this.intendedProtocol, true));
        }

        return details;
    }
}
