/*
 * Holds a serializable snapshot of one NDMP session for display, built from a library NDMPSession.
 * The copying constructor copies identifiers, times and paths as they are. It converts the two
 * byte counts into text with BaseZFSService.formatSize and derives a whole-number progress
 * percentage from the raw counts. The no-argument constructor and the setters let callers fill the
 * fields directly. resourceGroup is not set by the copying constructor and stays null unless
 * setResourceGroup is called.
 */
package com.selsario.skywalk.ndmp.dto;

import com.selsario.skywalk.common.service.BaseZFSService;
import com.selsario.solaris.lib.ndmp.NDMPSession;

import java.io.Serializable;
import java.sql.Timestamp;

public class NDMPSessionInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private int sessionNo = 0;
    private int protocolVersion = 0;
    private String operationType;
    private Timestamp startTime;
    private Timestamp elapsedTime;
    private String backupClient;
    private String backupPath;
    private String datasetPath;
    private String resourceGroup;
    /**
     * backupSize and processedBytes hold formatted text rather than numbers, so their setters
     * expect strings that are already formatted.
     */
    private String backupSize;
    private String processedBytes;
    /**
     * When set by the copying constructor and both counts are non-negative, this stays between 0
     * and 100.
     */
    private int progressPercentage = 0;

    public NDMPSessionInfo() {
    }

    public NDMPSessionInfo(NDMPSession ndmpSession) {
        // If the session is null, every field keeps its default: 0 for the numbers and null for
        // the references.
        if (null != ndmpSession) {
            this.sessionNo = ndmpSession.getSessionNo();
            this.protocolVersion = ndmpSession.getProtocolVersion();
            this.operationType = ndmpSession.getOperationType();
            this.startTime = ndmpSession.getStartTime();
            this.elapsedTime = ndmpSession.getElapsedTime();
            this.backupClient = ndmpSession.getBackupClient();
            this.backupPath = ndmpSession.getBackupPath();
            this.datasetPath = ndmpSession.getDatasetPath();

            // Both counts are converted to Double once, so the formatted strings and the
            // percentage come from the same values.
            Double backupSize = ndmpSession.getBackupSize().doubleValue();
            Double processedBytes = ndmpSession.getProcessedBytes().doubleValue();

            this.backupSize = BaseZFSService.formatSize(backupSize);
            this.processedBytes = BaseZFSService.formatSize(processedBytes);

            // When the backup size is zero, the division is skipped and progress stays at 0.
            if(0.0 != backupSize.doubleValue()) {
                // Progress is capped at 100 once the processed bytes reach or pass the total size.
                if(processedBytes >= backupSize)
                    this.progressPercentage = 100;
                else {
                    // The int cast truncates the result. For example, 333 processed of 1000 gives
                    // 0.333 × 100 = 33.3, which becomes 33.
                    this.progressPercentage = (int) ((processedBytes/backupSize)*100.0);
                }
            }
        }
    }

    public int getSessionNo() {
        return sessionNo;
    }

    public void setSessionNo(int sessionNo) {
        this.sessionNo = sessionNo;
    }

    public int getProtocolVersion() {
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

    public String getBackupSize() {
        return backupSize;
    }

    public void setBackupSize(String backupSize) {
        this.backupSize = backupSize;
    }

    public String getProcessedBytes() {
        return processedBytes;
    }

    public void setProcessedBytes(String processedBytes) {
        this.processedBytes = processedBytes;
    }

    public int getProgressPercentage() {
        return progressPercentage;
    }

    public void setProgressPercentage(int progressPercentage) {
        this.progressPercentage = progressPercentage;
    }

    public String getResourceGroup() {
        return resourceGroup;
    }

    public void setResourceGroup(String resourceGroup) {
        this.resourceGroup = resourceGroup;
    }

}
