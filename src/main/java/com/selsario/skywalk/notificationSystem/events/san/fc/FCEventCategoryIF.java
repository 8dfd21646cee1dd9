/*
 * Lists the Fibre Channel categories used by the FC event type enums in this package, giving each
 * a display name and a distinct code from 2400 to 2406, returned by the IEventCategoryIF getters.
 */
package com.selsario.skywalk.notificationSystem.events.san.fc;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum FCEventCategoryIF implements IEventCategoryIF {

    FC_INITIATOR_CREATE("FC Initiator Create", 2400),
    FC_INITIATOR_MODIFY("FC Initiator Modify", 2401),
    FC_INITIATOR_DELETE("FC Initiator Delete", 2402),

    FC_TARGET_CREATE("FC Target Create", 2403),
    FC_TARGET_MODIFY("FC Target Modify", 2404),
    FC_TARGET_DELETE("FC Target Delete", 2405),
    /**
     * Only this same-named enum has FC_PORT_STATUS; both FC event type enums in this package use
     * it for their port events.
     */
    FC_PORT_STATUS("FC Port Status", 2406);

    private String eventTypeName;
    private Integer eventCode;

    private FCEventCategoryIF(String eventTypeName, Integer eventCode){
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }


    public int getEventCode() {
        return eventCode;
    }

    public String getEventCategoryName() {
        return eventTypeName;
    }
}
