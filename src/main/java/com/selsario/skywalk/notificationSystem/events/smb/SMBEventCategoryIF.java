package com.selsario.skywalk.notificationSystem.events.smb;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * Interface listing all possible SMB event categories.
 * Same collection of categories are used by all the SMB events.
 */

public enum SMBEventCategoryIF implements IEventCategoryIF
{
    /**
     * Each category pairs a display name with a numeric code. SMBEventTypeIF refers to these
     * constants by name.
     */
    SMB_SOCKET_FAILURE ("SMB Socket Create", 4400),
    NETBIOS_SOCKET_FAILURE("NETBIOS Socket Create", 4401),
    AUTOHOME_LOGIN_FAILURE("Autohome Login Failure",4402);

    private String eventTypeName;
    private Integer eventCode;

    private SMBEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    /**
     * Unboxes eventCode into an int. Every constant passes a literal, so the value is never null
     * here.
     */
    public int getEventCode() {
        return eventCode;
    }

    public String getEventCategoryName() { return eventTypeName;}
}
