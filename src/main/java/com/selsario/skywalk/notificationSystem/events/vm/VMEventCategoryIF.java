/*
 * Lists the VMware event categories, each with a display name and an event code.
 */
package com.selsario.skywalk.notificationSystem.events.vm;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum VMEventCategoryIF implements IEventCategoryIF {

    /**
     * Codes 6400 to 6403 are consecutive and distinct; new constants should continue the sequence.
     */
    VM_WARE_CREATE("VMWare Create", 6400),
    VM_WARE_DELETE("VMWare Delete", 6401),
    VM_WARE_NFS_DATASTORE_CREATE("VMWare NFS Datastore Create", 6402),
    VM_WARE_NFS_DATASTORE_DELETE("VMWare NFS Datastore Delete", 6403)
    ;

    private String eventTypeName;
    private Integer eventCode;

    private VMEventCategoryIF(String eventTypeName, Integer eventCode) {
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
