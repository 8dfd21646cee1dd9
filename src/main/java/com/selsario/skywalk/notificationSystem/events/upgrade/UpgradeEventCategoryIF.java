/*
 * Enumerates the upgrade-related event categories, each pairing a display name with a numeric
 * event code that is exposed through IEventCategoryIF.
 */
package com.selsario.skywalk.notificationSystem.events.upgrade;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum UpgradeEventCategoryIF implements IEventCategoryIF {

    /**
     * Codes run without gaps from 5200 to 5211 and are all distinct, so a new constant should take
     * the next free number.
     */
    INTELLI_FLASH_UPGRADE("IntelliFlash Upgrade", 5200),
    TDPS_UPGRADE("TDPS Upgrade", 5201),
    UPGRADE_FILES_MANUAL_PROCESSING("Upgrade Files Manual Processing", 5202),
    INTELLI_FLASH_UPGRADE_DOWNLOAD("IntelliFlash Upgrade Download", 5203),
    TDPS_UPGRADE_DOWNLOAD("TDPS Upgrade Download", 5204),
    WEBDOCS_UPGRADE_DOWNLOAD("Webdocs Upgrade Download", 5205),
    WEBDOCS_UPGRADE("Webdocs Upgrade", 5206),
    VCP_PKG_DOWNLOAD("VCP Package Download", 5207),
    VCP_PKG_UNPACK("VCP Package Unpacking", 5208),
    POWER_SHELL_PKG_DOWNLOAD("PowerShell Package Download", 5209),
    POWER_SHELL_PKG_UNPACK("PowerShell Package Unpacking", 5210),
    INTELLI_FLASH_HEALTH_CHECK("IntelliFlash Health Check", 5211);

    private String eventTypeName;
    private Integer eventCode;

    private UpgradeEventCategoryIF(String eventTypeName, Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    /**
     * The boxed Integer field is unboxed here; it can never be null because every constant passes
     * a literal.
     */
    public int getEventCode() {
        return eventCode;
    }

    public String getEventCategoryName() {
        return eventTypeName;
    }

}
