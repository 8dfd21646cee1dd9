/*
 * Mutable bean that the DB and GUI handlers fill field by field and then read back; it holds flat
 * string copies of the event's data, two flags and two object references, does no parsing or
 * validation, and stores every value exactly as passed.
 */
package com.selsario.skywalk.notificationSystem.actionHandlers.actionHandlersDto;

import com.selsario.skywalk.common.db.ActionOnDuplicateRecord;
import com.selsario.skywalk.notificationSystem.events.common.NotificationEventIF;

/**
 * What the DB and GUI action handlers need of an event to write its system_event_log_if row.
 * eventTime is the Timestamp.toString form that Timestamp.valueOf reads back.
 */
public class DBEventDataHandlerDto implements IHandlerData
{
    private String jobId;
    private String eventCode;
    private String description;
    /**
     * Priority, state, subState, recordType and resultType are free text here; no set of allowed
     * values is enforced by this class.
     */
    private String priority;
    private String state;
    private String subState;
    private String recordType;
    private String resultType;
    private String collectorName;
    /**
     * Any text is accepted here; a value not in Timestamp.toString form only fails later, when
     * Timestamp.valueOf throws IllegalArgumentException on reading it back.
     */
    private String eventTime;
    private String logMessage;
    private String errorMessage;
    private String targetEntity;
    private String extraInfo;
    private String nodeName;
    /**
     * False until set, so a dto built without setEventViewed reads as not viewed.
     */
    private boolean eventViewed;
    /**
     * Also false until set; a dto that never calls setSaveInDb reports that it should not be
     * saved.
     */
    private boolean saveInDb;
    /**
     * Null until set; this class does not pick a default behaviour for duplicate rows.
     */
    private ActionOnDuplicateRecord actionOnDuplicateRecord;
    /**
     * The source event, kept beside the copied fields; the reference is stored as given, so this
     * shares that event object rather than holding a copy.
     */
    private NotificationEventIF notificationEventIF;

    public String getJobId()
    {
        return jobId;
    }

    /**
     * Stored as passed; jobId, eventCode and nodeName are not checked for null or empty here.
     */
    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public String getEventCode()
    {
        return eventCode;
    }

    public void setEventCode(String eventCode)
    {
        this.eventCode = eventCode;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPriority()
    {
        return priority;
    }

    public void setPriority(String priority)
    {
        this.priority = priority;
    }

    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getSubState()
    {
        return subState;
    }

    public void setSubState(String subState)
    {
        this.subState = subState;
    }

    public String getRecordType()
    {
        return recordType;
    }

    public void setRecordType(String recordType)
    {
        this.recordType = recordType;
    }

    public String getResultType()
    {
        return resultType;
    }

    public void setResultType(String resultType)
    {
        this.resultType = resultType;
    }

    public String getCollectorName()
    {
        return collectorName;
    }

    public void setCollectorName(String collectorName)
    {
        this.collectorName = collectorName;
    }

    public String getEventTime()
    {
        return eventTime;
    }

    public void setEventTime(String eventTime)
    {
        this.eventTime = eventTime;
    }

    public String getLogMessage()
    {
        return logMessage;
    }

    public void setLogMessage(String logMessage)
    {
        this.logMessage = logMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getTargetEntity()
    {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity)
    {
        this.targetEntity = targetEntity;
    }

    public String getExtraInfo()
    {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo)
    {
        this.extraInfo = extraInfo;
    }

    public String getNodeName()
    {
        return nodeName;
    }

    public void setNodeName(String nodeName)
    {
        this.nodeName = nodeName;
    }

    public boolean isEventViewed()
    {
        return eventViewed;
    }

    public void setEventViewed(boolean eventViewed)
    {
        this.eventViewed = eventViewed;
    }

    public boolean isSaveInDb()
    {
        return saveInDb;
    }

    public void setSaveInDb(boolean saveInDb)
    {
        this.saveInDb = saveInDb;
    }

    public ActionOnDuplicateRecord getActionOnDuplicateRecord()
    {
        return actionOnDuplicateRecord;
    }

    /**
     * Accepts null, which leaves no duplicate-record action recorded.
     */
    public void setActionOnDuplicateRecord(ActionOnDuplicateRecord actionOnDuplicateRecord)
    {
        this.actionOnDuplicateRecord = actionOnDuplicateRecord;
    }

    /**
     * Stores the reference as passed, including null; nothing else in the class changes when it is
     * set.
     */
    public void setNotificationEventIF(NotificationEventIF notificationEventIF)
    {
        this.notificationEventIF = notificationEventIF;
    }
}
