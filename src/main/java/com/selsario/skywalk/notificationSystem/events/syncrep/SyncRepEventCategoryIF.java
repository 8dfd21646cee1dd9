package com.selsario.skywalk.notificationSystem.events.syncrep;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

/**
 * Interface listing all possible SYNC_REP event categories.
 * Same collection of categories are used by the SYNC_REP events.
 */
public enum SyncRepEventCategoryIF implements IEventCategoryIF {
    /**
     * The single category shared by every SyncRepEventTypeIF entry. Renaming or renumbering it
     * changes all of them at once.
     */
    SYNC_REP                     (    "Synchronous Replication", 8100);

    private String eventTypeName;
    private Integer eventCode;

    private SyncRepEventCategoryIF(String eventTypeName,Integer eventCode) {
        this.eventTypeName = eventTypeName;
        this.eventCode = eventCode;
    }

    @Override
    public int getEventCode() {return eventCode;}

    @Override
    public String getEventCategoryName() {return eventTypeName;}


}
