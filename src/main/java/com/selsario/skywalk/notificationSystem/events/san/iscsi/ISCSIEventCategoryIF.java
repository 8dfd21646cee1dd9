/*
 * Defines the seven iSCSI event categories with codes 3200 to 3206. They cover create, modify and
 * delete for initiators and for targets, plus one monitor category. ISCSIEventTypeIF picks one of
 * these for each of its event types.
 */
package com.selsario.skywalk.notificationSystem.events.san.iscsi;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum ISCSIEventCategoryIF implements IEventCategoryIF
{
    ISCSI_INITIATOR_CREATE("ISCSI Initiator Create",3200),
    ISCSI_INITIATOR_MODIFY("ISCSI Initiator Modify",3201),
    ISCSI_INITIATOR_DELETE("ISCSI Initiator Delete",3202),
    ISCSI_TARGET_CREATE("ISCSI Target Create",3203),
    ISCSI_TARGET_MODIFY("ISCSI Target Modify",3204),
    ISCSI_TARGET_DELETE("ISCSI Target Delete",3205),
    ISCSI_TARGET_MONITOR("ISCSI Target Monitor",3206);
    
    private String  eventTypeName;
    private Integer eventCode;

    private ISCSIEventCategoryIF(String name, Integer eventCode)
    {
        this.eventTypeName  = name;
        this.eventCode      = eventCode;
    }
    
    /**
     * Returns the Integer code unboxed, e.g. 3206 for ISCSI_TARGET_MONITOR.
     */
    public int getEventCode()
    {
        return this.eventCode;
    }
    
    public String getEventCategoryName()
    {
        return this.eventTypeName;
    }
}
