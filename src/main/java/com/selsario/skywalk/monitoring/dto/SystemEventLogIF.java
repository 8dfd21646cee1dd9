package com.selsario.skywalk.monitoring.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.notificationSystem.events.common.EventResultTypeIF;
import com.selsario.skywalk.notificationSystem.events.common.EventStateIF;

import java.sql.Timestamp;

/**
 * One row of system_event_log_if, the event log of the notification system. Whether the event is
 * completed or an error is read from its state and result type (FAILED/Error, COMPLETED/Success,
 * In Progress), the same mapping the 3.5.0.0 upgrade used for the old table's flags. eventClass is
 * not stored: the DAO derives it from the event code. localNode is set by isLocalNode(String).
 * completed, error and localNode are shown in JSON but not read from it.
 */
public class SystemEventLogIF extends BaseDomain {
    private static final long serialVersionUID = 1L;

    private String    jobId;
    private String    eventCode;
    private Timestamp eventTime;
    private String    description;
    private String    logMessage;
    private String    errorMessage;
    private String    collectorName;
    private String    recordType;
    private String    priority;
    private String    state;
    private String    subState;
    private String    resultType;
    private String    targetEntity;
    private boolean   eventViewed;
    private String    nodeName;
    private String    extraInfo;
    private String    eventClass;
    private boolean   localNode;

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getCollectorName() {
        return collectorName;
    }

    public void setCollectorName(String collectorName) {
        this.collectorName = collectorName;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSubState() {
        return subState;
    }

    public void setSubState(String subState) {
        this.subState = subState;
    }

    public String getResultType() {
        return resultType;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public boolean isEventViewed() {
        return eventViewed;
    }

    public void setEventViewed(boolean eventViewed) {
        this.eventViewed = eventViewed;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getEventClass() {
        return eventClass;
    }

    public void setEventClass(String eventClass) {
        this.eventClass = eventClass;
    }

    /**
     * True once the state is a finished one (Completed, Failed, Aborted, Abandoned).
     */
    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public boolean isCompleted() {
        return state != null && EventStateIF.isProcessFinished(state);
    }

    /**
     * Marks the event finished (Failed if it is an error, else Completed) or in progress.
     */
    public void setCompleted(boolean completed) {
        if (completed) {
            state = (isError() ? EventStateIF.FAILED : EventStateIF.COMPLETED).getStateName();
        } else {
            state = EventStateIF.IN_PROGRESS.getStateName();
        }
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public boolean isError() {
        return EventResultTypeIF.ERROR.getName().equals(resultType);
    }

    /**
     * Sets the result type to Error, or to Success/Information for a completed/running event; a
     * completed event becomes Failed or Completed accordingly.
     */
    public void setError(boolean error) {
        boolean completed = isCompleted();
        if (error) {
            resultType = EventResultTypeIF.ERROR.getName();
        } else {
            resultType = (completed ? EventResultTypeIF.SUCCESS : EventResultTypeIF.INFORMATION).getName();
        }
        if (completed) {
            setCompleted(true);
        }
    }

    /**
     * Whether the event was logged by the given node, remembered for isLocalNode().
     */
    public boolean isLocalNode(String localNodeName) {
        localNode = nodeName != null && nodeName.equals(localNodeName);
        return localNode;
    }

    @JsonProperty(access = JsonProperty.Access.READ_ONLY)
    public boolean isLocalNode() {
        return localNode;
    }
}
