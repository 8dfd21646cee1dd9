/*
 * Holds the settings of one migration from a source pool and project to a destination host, pool,
 * project and optional dataset. It also carries the schedule, new initiator lists, size figures,
 * status, and cleanup and cut-over flags. Most members are plain properties, but a few getters
 * derive their values: the display message falls back to the status, the project-level and
 * local-array checks are computed from destination fields, and dataset paths and the secure id are
 * built from pool and project names. Getters marked JsonIgnore are skipped when Jackson serializes
 * the object, so only stored properties travel as JSON.
 */
package com.selsario.skywalk.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.fc.dto.FcRemoteHbaPort;
import com.selsario.skywalk.iscsi.dto.IscsiInitiator;
import com.selsario.skywalk.project.dto.ITView;

import java.io.Serializable;
import java.util.List;

public class MigrationConfig extends BaseDomain implements Serializable {
    /**
     * Fixed serialization id; changing it makes previously serialized instances fail to
     * deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 3382057582988077811L;

    public final static int VERSION = 1;

    /**
     * Values held by dstCleanupPending.
     */
    public enum CleanupPending {
        NONE, SUCCESS_CLEANUP_PENDING, FAILURE_CLEANUP_PENDING
    }

    private String guid;

    // Source setup
    protected String srcPoolName;
    
    // Whether dataset paths are under "Local" or "Replica"
    private boolean local = true;
    
    // Whether project level migration or not.
    protected boolean projectLevelMigration;

    /**
     * Together with srcPoolName, forms both the secure id and the source dataset path.
     */
    protected String srcProjectName;

    // List of dataset in srcProject.
    protected List<String> srcDatasetList;

    // Destination setup
    protected String dstHostName;
    /**
     * With dstProjectName, forms the prefix of the path built by getDstDatasetPath.
     */
    protected String dstPoolName;
    protected String dstProjectName;

    /**
     * A null or empty value makes isProjectLevelMigration return true.
     */
    protected String dstDatasetName;

    // Views needs to be preserved in migration
    protected List<ITView> viewList;

    // migration scheduling
    protected long snapshotStartTime;
    protected boolean schedule;
    protected long scheduleTime;
    protected boolean automaticCutOver;
    protected boolean testHostConnectivity;
    
    protected List<IscsiInitiator> newIscsiInitiatorList;
    protected List<FcRemoteHbaPort> newFcInitiatorList;

    // specifies whether the migration is paused or not
    protected boolean paused;

    // current status of the migration.
    private MigrationStatus status; 
    
    // Count on migration size
    protected String dataSize;
    protected String snapSize;
    protected String totalSize;
    protected String srcHostName;
    protected boolean sourceConfig; // specifies whether the config is from
                                    // source or destination
    protected String srcHostGuid;
    protected String dstHostGuid;
    // user friendly status message
    protected String displayStatus;

    private String jobId;
    protected boolean migrationCompleted;
    /**
     * One of the CleanupPending values, or null, since no default is assigned.
     */
    protected CleanupPending dstCleanupPending;
    protected boolean srcFailureCleanupPending;
    protected boolean dstCutOverPending;

    /**
     * Resolution order: a non-empty explicit message wins, then the message of the current state
     * in status, then the UNKNOWN message when no status is set.
     */
    public String getDisplayStatus() {
        // Without a display status, use the local status.
        if (StringUtil.isEmpty(displayStatus)) {
            if (status == null) {
                return MigrationStatus.State.UNKNOWN.getMessage();
            }
            return status.getCurrentStatus().getMessage();
        }
        return displayStatus;
    }

    public void setDisplayStatus(String displayStatus) {
        this.displayStatus = displayStatus;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSrcPoolName() {
        return srcPoolName;
    }

    public void setSrcPoolName(String srcPoolName) {
        this.srcPoolName = srcPoolName;
    }

    public String getSrcProjectName() {
        return srcProjectName;
    }

    public void setSrcProjectName(String srcProjectName) {
        this.srcProjectName = srcProjectName;
    }

    public List<String> getSrcDatasetList() {
        return srcDatasetList;
    }

    public void setSrcDatasetList(List<String> srcDatasetList) {
        this.srcDatasetList = srcDatasetList;
    }
    
    /**
     * Empty for local array migrations. 
     * @return The destination host name.
     */
    public String getDstHostName() {
        return dstHostName;
    }

    public void setDstHostName(String dstHostName) {
        this.dstHostName = dstHostName;
    }

    public String getDstPoolName() {
        return dstPoolName;
    }

    public void setDstPoolName(String dstPoolName) {
        this.dstPoolName = dstPoolName;
    }

    public String getDstProjectName() {
        return dstProjectName;
    }

    public void setDstProjectName(String dstProjectName) {
        this.dstProjectName = dstProjectName;
    }

    public String getDstDatasetName() {
        return dstDatasetName;
    }

    public void setDstDatasetName(String dstDatasetName) {
        this.dstDatasetName = dstDatasetName;
    }

    public List<ITView> getViewList() {
        return viewList;
    }

    public void setViewList(List<ITView> viewList) {
        this.viewList = viewList;
    }

    public long getSnapshotStartTime() {
        return snapshotStartTime;
    }

    public void setSnapshotStartTime(long snapshotStartTime) {
        this.snapshotStartTime = snapshotStartTime;
    }

    public boolean isSchedule() {
        return schedule;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public long getScheduleTime() {
        return scheduleTime;
    }

    public void setScheduleTime(long scheduleTime) {
        this.scheduleTime = scheduleTime;
    }

    public boolean isAutomaticCutOver() {
        return automaticCutOver;
    }

    public void setAutomaticCutOver(boolean automaticCutOver) {
        this.automaticCutOver = automaticCutOver;
    }

    public boolean isTestHostConnectivity() {
        return testHostConnectivity;
    }

    public void setTestHostConnectivity(boolean testHostConnectivity) {
        this.testHostConnectivity = testHostConnectivity;
    }

    public List<IscsiInitiator> getNewIscsiInitiatorList() {
        return newIscsiInitiatorList;
    }

    public void setNewIscsiInitiatorList(
            List<IscsiInitiator> newIscsiInitiatorList) {
        this.newIscsiInitiatorList = newIscsiInitiatorList;
    }
    
    public List<FcRemoteHbaPort> getNewFcInitiatorList() {
        return newFcInitiatorList;
    }

    public void setNewFcInitiatorList(List<FcRemoteHbaPort> newFcInitiatorList) {
        this.newFcInitiatorList = newFcInitiatorList;
    }

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public MigrationStatus getStatus() {
        return status;
    }

    public void setStatus(MigrationStatus status) {
        this.status = status;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public boolean isProjectLevelMigration() {
        // Derived from dstDatasetName rather than read from a stored flag: true for null or empty,
        // so a config that names a destination dataset counts as dataset level.
        return (dstDatasetName == null || dstDatasetName.isEmpty());
    }

    public void setProjectLevelMigration(boolean projectLevelMigration) {
        this.projectLevelMigration = projectLevelMigration;
    }
    
    @JsonIgnore
    public boolean isLocalArrayMigration() {
        // True when dstHostName is null or empty, matching the getter note that the host name is
        // empty for local array migrations.
        return StringUtil.isEmpty(dstHostName);
    }

    @Override
    @JsonIgnore
    public String getSecureId() {
        // Built by plain concatenation, so a null pool or project appears as the text null in the
        // id.
        return Module.DATA + Module.DIVIDER + srcPoolName + Module.DIVIDER
                + srcProjectName;
    }

    @Override
    public String toString() {
        // Example: pool p1, project a, host h and destination p2, b, d give "p1/a to [ h] p2/b/d";
        // null fields print as null.
        StringBuilder sb = new StringBuilder();
        sb.append(srcPoolName).append("/").append(srcProjectName);
        sb.append(" to [ ").append(dstHostName).append("] ");
        sb.append(dstPoolName).append("/").append(dstProjectName).append("/")
                .append(getDstDatasetName());
        return sb.toString();
    }

    public String getDataSize() {
        return dataSize;
    }

    public void setDataSize(String dataSize) {
        this.dataSize = dataSize;
    }

    public String getSnapSize() {
        return snapSize;
    }

    public void setSnapSize(String snapSize) {
        this.snapSize = snapSize;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }


    @JsonIgnore
    public String getSrcDatasetPath(String srcDatasetName) {
        // The single local flag chooses the Local or Replica segment for both paths; pool p1,
        // project a and dataset d with local true give "p1/Local/a/d", and a null dataset gives
        // "p1/Local/a".
        return srcPoolName + "/" + (local ? "Local" : "Replica") + "/" + srcProjectName
                + ((srcDatasetName == null) ? "" : ("/" + srcDatasetName));
    }
    
    @JsonIgnore
    public String getDstDatasetPath(String dstDatasetName) {
        // The parameter shadows the dstDatasetName field, so the path uses the argument, not the
        // configured destination dataset.
        return dstPoolName + "/" + (local ? "Local" : "Replica") + "/" + dstProjectName
                + ((dstDatasetName == null) ? "" : ("/" + dstDatasetName));
    }

    public String getSrcHostName() {
        return srcHostName;
    }

    public void setSrcHostName(String srcHostName) {
        this.srcHostName = srcHostName;
    }

    public boolean isSourceConfig() {
        return sourceConfig;
    }

    public void setSourceConfig(boolean sourceConfig) {
        this.sourceConfig = sourceConfig;
    }

    public String getSrcHostGuid() {
        return srcHostGuid;
    }

    public void setSrcHostGuid(String srcHostGuid) {
        this.srcHostGuid = srcHostGuid;
    }

    public String getDstHostGuid() {
        return dstHostGuid;
    }

    public void setDstHostGuid(String dstHostGuid) {
        this.dstHostGuid = dstHostGuid;
    }

    public boolean isMigrationCompleted() {
        return migrationCompleted;
    }

    public void setMigrationCompleted(boolean migrationCompleted) {
        this.migrationCompleted = migrationCompleted;
    }

    public CleanupPending getDstCleanupPending() {
        return dstCleanupPending;
    }

    public void setDstCleanupPending(CleanupPending dstCleanupPending) {
        this.dstCleanupPending = dstCleanupPending;
    }

    public boolean isSrcFailureCleanupPending() {
        return srcFailureCleanupPending;
    }

    public void setSrcFailureCleanupPending(boolean srcFailureCleanupPending) {
        this.srcFailureCleanupPending = srcFailureCleanupPending;
    }

    public boolean isDstCutOverPending() {
        return dstCutOverPending;
    }

    public void setDstCutOverPending(boolean dstCutOverPending) {
        this.dstCutOverPending = dstCutOverPending;
    }
}
