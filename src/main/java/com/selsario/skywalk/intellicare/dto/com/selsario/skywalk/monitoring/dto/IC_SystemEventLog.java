/*
 * Holds one system event log record as an IntellicareDataObject for SystemEventLogIF: its time,
 * message, severity, job, node, target and processing state. copyContents fills it from any
 * implementation of that interface, renaming two values on the way. The getters and setters read
 * and change each field on its own.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.monitoring.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.monitoring.dto.SystemEventLogIF;

import java.sql.Timestamp;

public class IC_SystemEventLog implements IntellicareDataObject<SystemEventLogIF>{
    private long id;
    private String collectorName;
    /**
     * setEventTime and getEventTime pass the same mutable Timestamp reference in and out without
     * copying. Changing the returned object changes this record's time.
     */
    private java.sql.Timestamp eventTime;
    private String logMessage;
    private String severity;
    private String recordError;
    private String recordType;
    private boolean eventViewed;
    private String extraInfo;
    private String jobId;
    private String nodeName;
    private String targetEntity;
    private String eventCode;
    private String errorMessage;
    private String state;
    private String subState;
    private String resultType;

    /**
     * Only eventViewed is set, to false, which is also its Java default. All other fields are left
     * null or 0 until copyContents or a setter runs.
     */
    public IC_SystemEventLog() {
        this.eventViewed = false;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCollectorName() {
        return collectorName;
    }

    public void setCollectorName(String collectorName) {
        this.collectorName = collectorName;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getRecordError() {
        return recordError;
    }

    public void setRecordError(String recordError) {
        this.recordError = recordError;
    }

    public String getRecordType() {
        return recordType;
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public boolean isEventViewed() {
        return eventViewed;
    }

    public void setEventViewed(boolean eventViewed) {
        this.eventViewed = eventViewed;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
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

    /**
     * Assigns every one of the seventeen fields, overwriting earlier setter values. Values are
     * stored as the source's getters return them, with no null checks or trimming, so a null from
     * the source becomes null here.
     */
    @Override
    public void copyContents(SystemEventLogIF obj) {
        this.id=obj.getId();
        this.jobId=obj.getJobId();
        this.eventCode = obj.getEventCode();
        this.eventTime=obj.getEventTime();
        // The source's description is stored as recordError, so it is read back through
        // getRecordError. errorMessage comes from its own separate source value.
        this.recordError=obj.getDescription();
        this.logMessage=obj.getLogMessage();
        this.errorMessage=obj.getErrorMessage();
        this.collectorName=obj.getCollectorName();
        this.recordType=obj.getRecordType();
        // The source's priority becomes severity, stored without any mapping or validation of its
        // value.
        this.severity=obj.getPriority();
        this.state=obj.getState();
        this.subState = obj.getSubState();
        this.resultType=obj.getResultType();
        this.targetEntity=obj.getTargetEntity();
        this.eventViewed=obj.isEventViewed();
        this.nodeName = obj.getNodeName();
        this.extraInfo = obj.getExtraInfo();
    }
}
