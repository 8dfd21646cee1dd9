/*
 * Wraps the detail record of one Fibre Channel notification event, which is an initiator, a target
 * or a target group, and flattens it into label, value, flag triplets. Each constructor sets just
 * one field and no setters exist, so at most one of the three is non-null; the no-argument
 * constructor leaves all null.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class FCEventData implements IEventSpecificDataIF {

    private FCInitiatorData initiatorData;
    private FCTargetData targetData;
    private FCTargetGroupData targetGroupData;
    
    public FCEventData() {
    }

    public FCEventData(FCInitiatorData initiatorData) {
        this.initiatorData = initiatorData;
    }

    public FCEventData(FCTargetData targetData) {
        this.targetData = targetData;
    }

    public FCEventData(FCTargetGroupData targetGroupData) {
        this.targetGroupData = targetGroupData;
    }

    public FCInitiatorData getInitiatorData() {
        return initiatorData;
    }

    public FCTargetData getTargetData() {
        return targetData;
    }

    public FCTargetGroupData getTargetGroupData() {
        return targetGroupData;
    }

    /*---------------------------------------------------
     * IEventSpecificDataIF Implementations 
     ---------------------------------------------------*/

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() {
        // Appends in fixed order initiator, target, then target group, skipping nulls; a
        // no-argument instance returns an empty list, and one built from FCInitiatorData("i1",
        // "hg1") returns its three rows.
        List<Triplet<String, String, Boolean>> details = new ArrayList<Triplet<String, String, Boolean>>();

        if (this.initiatorData != null) {
            details.addAll(initiatorData.getEventIdentificationData());
        }
        
        if (this.targetData != null) {
            details.addAll(targetData.getEventIdentificationData());
        }
        
        if (this.targetGroupData != null) {
            details.addAll(targetGroupData.getEventIdentificationData());
        }
        
        return details;
    }
}
