/*
 * Plain bean for one system event log entry. It records when and on which node the event happened,
 * its message, key, severity and record type, and its viewed, error and completed state. It also
 * keeps e-mail delivery details, the target entity, a duplicate count and a map of extra
 * properties. Every field has a matching getter and setter with no checks. References such as the
 * map and the Timestamp objects are stored as given, so they stay shared with the caller.
 */
package com.selsario.skywalk.monitoring.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.sql.Timestamp;
import java.util.Map;

public class SystemEventLog extends BaseDomain {
    private static final long serialVersionUID = 1L;
    private String            collectorName;
    private Timestamp         eventTime;
    private String            logMessage;
    private String            eventKey;
    private String            severity;
    /**
     * The recordError text and the error flag are set separately; neither setter updates the
     * other.
     */
    private String            recordError;
    private String            recordType;
    /**
     * eventViewed, error, completed and emailSent start false. localNode also defaults to false by
     * Java rules, though it is not set explicitly.
     */
    private boolean           eventViewed = false;
    private String            extraInfo;
    private boolean           error = false;
    private boolean           completed = false;
    private String            jobId;
    private String            nodeName;
    /**
     * Stored apart from nodeName and never derived from it.
     */
    private boolean           localNode;
    /**
     * emailSent, emailSentTo and emailSentTime are independent, so setting one leaves the others
     * unchanged.
     */
    private boolean           emailSent = false;
    private String            emailSentTo;
    private Timestamp         emailSentTime;
    private String            targetEntity;
    /**
     * Starts at 0; the matching table column is named duplicate_count.
     */
    private int               duplicationCount;

    /**
     * Null until setProperties is called. getProperties returns the stored map itself, so a
     * caller's changes to it show in this object.
     */
    private Map<String, String> properties;

    public Timestamp getEmailSentTime() {
        return emailSentTime;
    }

    /**
     * Timestamp is mutable, so a later change to the passed object also changes this entry's
     * value.
     */
    public void setEmailSentTime(Timestamp emailSentTime) {
        this.emailSentTime = emailSentTime;
    }

    public boolean isEmailSent() {
        return emailSent;
    }

    public void setEmailSent(boolean emailSent) {
        this.emailSent = emailSent;
    }

    public String getEmailSentTo() {
        return emailSentTo;
    }

    public void setEmailSentTo(String emailSentTo) {
        this.emailSentTo = emailSentTo;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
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

    public String getCollectorName() {
        return collectorName;
    }

    public void setCollectorName(String collectorName) {
        this.collectorName = collectorName;
    }

    public Timestamp getEventTime() {
        return eventTime;
    }

    /**
     * Keeps the caller's Timestamp reference rather than a copy.
     */
    public void setEventTime(Timestamp eventTime) {
        this.eventTime = eventTime;
    }

    public String getLogMessage() {
        return logMessage;
    }

    public void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getSeverity() {
        return severity;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * The map is kept by reference; passing null clears it.
     */
    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public boolean isEventViewed() {
        return eventViewed;
    }

    public void setEventViewed(boolean eventViewed) {
        this.eventViewed = eventViewed;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setLocalNode(boolean localNode) {
        this.localNode = localNode;
    }

    public boolean isLocalNode() {
        return localNode;
    }

    public String getTargetEntity() {
        return targetEntity;
    }

    public void setTargetEntity(String targetEntity) {
        this.targetEntity = targetEntity;
    }

    public int getDuplicationCount() {
        return duplicationCount;
    }

    /**
     * Any int is accepted, including zero or negative values.
     */
    public void setDuplicationCount(int duplicationCount) {
        this.duplicationCount = duplicationCount;
    }
}
