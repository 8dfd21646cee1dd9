/*
 * Enumerates the replication event categories, each pairing a display name with a numeric code.
 * The codes run from 4200 to 4209 in declaration order, one per constant.
 */
package com.selsario.skywalk.notificationSystem.events.replication;

import com.selsario.skywalk.notificationSystem.events.common.IEventCategoryIF;

public enum ReplicationEventCategoryIF implements IEventCategoryIF {

    REPLICATION_LICENSE("Replication License Event", 4200),
    REPLICATION_CONFIG_CREATE("Replication Config create", 4201),
    REPLICATION_CONFIG_MODIFY("Replication Config Modify", 4202),
    REPLICATION_CONFIG_DELETE("Replication Config Delete", 4203),
    REPLICATION_SOURCE_REGISTRATION("Replication Source Registration", 4204),
    REPLICATION_TARGET_CREATE("Replication Target Create", 4205),
    REPLICATION_TARGET_DELETE("Replication Target Delete", 4206),
    REPLICATION_PROCESS_EVENT("Replication Process Event", 4207),
    REPLICATION_FAILBACK_EVENT("Replication Failback Event", 4208),
    REPLICATION_DATASET_DELETE("Replication Data set Delete", 4209);

    private Integer eventCode;
    private String eventTypeName;

    /**
     * The code arrives as the parameter named prefix and is stored unchanged as eventCode.
     */
    ReplicationEventCategoryIF(String eventTypeName, Integer prefix) {
        this.eventTypeName = eventTypeName;
        this.eventCode = prefix;
    }

    /**
     * Unboxes the stored Integer. Every constant passes a literal, so it is never null here.
     */
    @Override public int getEventCode() {
        return eventCode;
    }

    @Override
    public String getEventCategoryName() {
        return this.eventTypeName;
    }
}
