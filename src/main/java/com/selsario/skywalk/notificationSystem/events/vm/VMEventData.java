/*
 * Event payload for VM events that delegates its identification data to AbstractEventSpecificData.
 * It can also carry a VMware server object, which is stored only for callers to read back.
 */
package com.selsario.skywalk.notificationSystem.events.vm;

import com.selsario.skywalk.common.util.Triplet;
import com.selsario.skywalk.notificationSystem.events.common.AbstractEventSpecificData;
import com.selsario.skywalk.notificationSystem.events.common.IEventSpecificDataIF;

import java.util.ArrayList;
import java.util.List;

public class VMEventData extends AbstractEventSpecificData {

    /**
     * Set only by the first constructor and never read by getEventIdentificationData, so it does
     * not appear in the notification's identification entries.
     */
    private VMWareServerEventData vmWareServerEventData;

    public VMEventData(VMWareServerEventData vmWareServerEventData) {
        this.vmWareServerEventData = vmWareServerEventData;
    }

    public VMEventData() {
    }

    /**
     * Hands the list of sub-payloads to the superclass.
     */
    public VMEventData(List<IEventSpecificDataIF> eventSpecificDataIFList) {
        super(eventSpecificDataIFList);
    }

    public VMWareServerEventData getVmWareServerEventData() {
        return vmWareServerEventData;
    }

    @Override
    public List<Triplet<String, String, Boolean>> getEventIdentificationData() throws Exception {
        ArrayList<Triplet<String, String, Boolean>> eventData = new ArrayList<>();
        // A null result from the superclass becomes an empty list, so callers never receive null.
        List<Triplet<String, String, Boolean>> eventIdentificationData = super.getEventIdentificationData();
        if (eventIdentificationData != null) {
            eventData.addAll(eventIdentificationData);
        }
        return eventData;
    }
}
