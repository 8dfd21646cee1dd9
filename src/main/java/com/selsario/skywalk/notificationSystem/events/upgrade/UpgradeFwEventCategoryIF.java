/*
 * Defines the firmware-upgrade event categories, each a display name and a numeric code from 8400
 * to 8403, returned through IEventCategoryIF. UpgradeFwEventTypeIF entries reference these, with
 * the disk and pool categories each shared by one success and one failure event.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum UpgradeFwEventCategoryIF implements IEventCategoryIF
{
    UPGRADE_FIRMWARE_UNKNOWN_EVENT("Upgrade Firmware Unknown Event", 8400),
    UPGRADE_FIRMWARE_DISK("Upgrade firmware disk event category" ,8401),
    UPGRADE_FIRMWARE_POOL("Upgrade firmware pool event Category" ,8402),
    UPGRADE_FIRMWARE_PROCESS("Upgrade firmware process event Category" ,8403);

    private String eventTypeName;
    private Integer eventCode;

    UpgradeFwEventCategoryIF(String eventTypeName, Integer eventCode)
    {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode()
    {
        return this.eventCode;
    }

    @Override
    public String getEventCategoryName()
    {
        return this.eventTypeName;
    }
}
