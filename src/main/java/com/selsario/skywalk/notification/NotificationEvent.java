/*
 * Plain serializable carrier for one notification: callers fill it through the constructors and
 * setters, nothing here checks or links the fields, and only uuid, type, importance and logToDB
 * can be set by a constructor; every other field needs its setter.
 */
package com.selsario.skywalk.notification;

import java.io.Serializable;
import java.util.UUID;

/**
 * Notification shown in the UI: what happened (type, action, description, details), to which
 * entity and component, how important it is, when, whether it must be acknowledged and whether
 * it is written to the event log. An event created without a uuid gets a random one.
 */
public class NotificationEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String uuid;
    private String type;
    private NotificationImportance importance;
    /**
     * Set by every constructor except the no-argument one, where it stays false.
     */
    private boolean logToDB;
    private String action;
    private String description;
    private String details;
    private String targetEntity;
    private String component;
    private String subComponent;
    /**
     * No constructor sets it, so it reads 0 until setEventDateTimeInMillis is called.
     */
    private long eventDateTimeInMillis;
    /**
     * False by default, so an event needs acknowledgement only when setNeedAck(true) is called.
     */
    private boolean needAck;

    /**
     * Sets nothing, so uuid stays null here until setUuid is called; only the three-argument
     * constructor generates one.
     */
    public NotificationEvent() {
    }

    public NotificationEvent(String type, NotificationImportance importance, boolean logToDB) {
        // Delegates with a fresh random UUID string, so each event built this way gets its own
        // random id.
        this(UUID.randomUUID().toString(), type, importance, logToDB);
    }

    /**
     * Takes the uuid as given; a null or repeated id is stored without a check.
     */
    public NotificationEvent(String uuid, String type, NotificationImportance importance, boolean logToDB) {
        this.uuid = uuid;
        this.type = type;
        this.importance = importance;
        this.logToDB = logToDB;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Replaces any id a constructor generated.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public NotificationImportance getImportance() {
        return importance;
    }

    public void setImportance(NotificationImportance importance) {
        this.importance = importance;
    }

    public boolean isLogToDB() {
        return logToDB;
    }

    public void setLogToDB(boolean logToDB) {
        this.logToDB = logToDB;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getSubComponent() {
        return subComponent;
    }

    public void setSubComponent(String subComponent) {
        this.subComponent = subComponent;
    }

    public long getEventDateTimeInMillis() {
        return eventDateTimeInMillis;
    }

    public void setEventDateTimeInMillis(long eventDateTimeInMillis) {
        this.eventDateTimeInMillis = eventDateTimeInMillis;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }
}
