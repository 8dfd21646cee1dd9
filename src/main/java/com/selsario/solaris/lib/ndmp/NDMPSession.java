/*
 * Holds one NDMP session's details as plain Java values, either filled from one nested nvlist that
 * LibNDMP.getNDMPSessions passes in or built empty and filled through setters. The nvlist
 * constructor reads each key named in libndmp and replaces any null lookup with a neutral default,
 * so a parsed session has no null fields. The no-argument constructor leaves every field except
 * sessionNo null.
 */
package com.selsario.solaris.lib.ndmp;

import com.selsario.solaris.lib.ndmp.jna.libndmp;

import java.sql.Timestamp;

import org.jvnet.solaris.nvlist.jna.nvlist_t;

public class NDMPSession {
    /**
     * Initialised to 0, so getSessionNo, which unboxes to int, returns 0 on an object built with
     * the no-argument constructor.
     */
    private Integer sessionNo = 0;
    private Integer protocolVersion;
    private String operationType;
    private Timestamp startTime;
    private Timestamp elapsedTime;
    private String backupClient;
    private String backupPath;
    private String datasetPath;
    private Long backupSize;
    private Long processedBytes;

    public NDMPSession() {

    }

    /**
     * A null nvlist leaves the object as the no-argument constructor would: sessionNo 0 and every
     * other field null.
     */
    public NDMPSession(nvlist_t nvlSession) {
        if (null != nvlSession) {
            sessionNo = nvlSession.getInteger(libndmp.NDMP_SESSION_NUMBER);
            // A null lookup becomes 0; the same pattern below gives "" for strings and 0 for
            // sizes.
            sessionNo = null != sessionNo ? sessionNo : 0;

            protocolVersion = nvlSession.getInteger(libndmp.NDMP_SESSION_PVER);
            protocolVersion = null != protocolVersion ? protocolVersion : 0;

            operationType = nvlSession.getString(libndmp.NDMP_SESSION_OPERATION);
            operationType = null != operationType ? operationType : "";

            backupPath = nvlSession.getString(libndmp.NDMP_SESSION_BACKUP_PATH);
            backupPath = null != backupPath ? backupPath : "";

            datasetPath = nvlSession.getString(libndmp.NDMP_SESSION_DATASET_PATH);
            datasetPath = null != datasetPath ? datasetPath : "";

            Long timeStamp = nvlSession.getLong(libndmp.NDMP_SESSION_START_TIME);
            // Timestamp(long) treats the value as milliseconds since the epoch, and a null start
            // time gives Timestamp(0), the epoch itself.
            startTime = null != timeStamp ? new Timestamp(timeStamp) : new Timestamp(0L);

            timeStamp = nvlSession.getLong(libndmp.NDMP_SESSION_ELAPSED_TIME);
            // Elapsed time is also wrapped in a Timestamp, so a value of 5000 becomes a Timestamp
            // 5 seconds after the epoch rather than a duration; getTime() returns the 5000.
            elapsedTime = null != timeStamp ? new Timestamp(timeStamp) : new Timestamp(0L);

            backupClient = nvlSession.getString(libndmp.NDMP_SESSION_BACKUP_CLIENT);
            backupClient = null != backupClient ? backupClient : "";

            backupSize = nvlSession.getLong(libndmp.NDMP_SESSION_BACKUP_SIZE);
            // The conditional mixes Long and int, so Java unboxes to long and reboxes, storing 0L
            // as a Long.
            backupSize = null != backupSize ? backupSize : 0;

            processedBytes = nvlSession.getLong(libndmp.NDMP_SESSION_PROCESSED_BYTES);
            processedBytes = null != processedBytes ? processedBytes : 0;
        }
    }

    /**
     * Unboxes sessionNo to int.
     */
    public int getSessionNo() {
        return sessionNo;
    }

    public void setSessionNo(Integer sessionNo) {
        this.sessionNo = sessionNo;
    }

    public Integer getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public void setStartTime(Timestamp startTime) {
        this.startTime = startTime;
    }

    public Timestamp getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(Timestamp elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public String getBackupClient() {
        return backupClient;
    }

    public void setBackupClient(String backupClient) {
        this.backupClient = backupClient;
    }

    public String getBackupPath() {
        return backupPath;
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    public String getDatasetPath() {
        return datasetPath;
    }

    public void setDatasetPath(String datasetPath) {
        this.datasetPath = datasetPath;
    }

    public Long getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(Long backupSize) {
        this.backupSize = backupSize;
    }

    public Long getProcessedBytes() {
        return processedBytes;
    }

    public void setProcessedBytes(Long processedBytes) {
        this.processedBytes = processedBytes;
    }

}
