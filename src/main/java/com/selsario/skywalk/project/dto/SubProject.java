/*
 * Holds the settings and state of one dataset under a pool and project, as the shared base that
 * JSON binding resolves into a share or a volume through the type property. Most members only
 * store values; the logic lies in the dataset path. getZfsDataSetName returns a stored path when
 * it is not blank and otherwise joins pool, container, project and name, while setZfsDataSetName
 * parses a given path back into the pool, project and name fields. getContainerName turns the
 * localDataset flag into the middle path segment, and getSecureId and getProjectZfsPath are built
 * from the same fields. Collections are handed out and replaced as live references, not copies.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;
import com.selsario.skywalk.share.dto.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * Jackson reads the type property to pick the subclass; the capitalised and the lower-case name
 * both map to the same class, so either spelling binds to Share or to Volume.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@Type(value = Share.class, name = "Share"), @Type(value = Share.class, name = "share"),
        @Type(value = Volume.class, name = "Volume"), @Type(value = Volume.class, name = "volume")})
public class SubProject extends BaseDomain {

    // Fixed so Java serialization does not derive a new identifier from the class shape; keep it
    // unless the stored form is meant to break.
    private static final long serialVersionUID = 867881454849173097L;

    // Last segment of the fallback dataset path and last part of getSecureId; setZfsDataSetName
    // overwrites it together with poolName and projectName.
    private String name;

    private String poolName;

    private String projectName;

    private String mountPoint;

    private String type;

    // Declared as ArrayList rather than List, so setSnapshotList needs that concrete type; it
    // starts empty, but the setter can replace it with null.
    private ArrayList<Snapshot> snapshotList = new ArrayList<>();

    private String purpose;

    private boolean autohomeFlag = false;

    /* Snapshot */
    private String guid;

    private String manualSnapshotName;

    /* Clone and Rollback */

    private String cloneName;

    private boolean readonlyClone;

    // From here on most settings come as a String value with a boolean override flag beside it;
    // this class only stores the pairs, and nothing in it reads a flag to choose a value.
    private String compression;

    private boolean overrideCompression;

    /* Is dataset local or replica */
    private boolean localDataset = true;

    // Kept apart from its unit text in reservationMetric, which defaults to GiB;
    // reservationEnabled is stored separately and does not change this amount.
    private double reservation;

    private String reservationMetric = "GiB";

    private boolean reservationEnabled;

    private String dedup;

    private boolean overrideDedup;

    // Copy count held as text, defaulting to "1".
    private String copies = "1";

    private boolean overrideCopies;

    private String primaryCache;

    private boolean overridePrimaryCache;

    private String secondaryCache;

    private boolean overrideSecondaryCache;

    private String readonly;

    private boolean overrideReadonly;

    private String logbias;

    private boolean overrideLogbias;

    // The two clone defaults differ: a new instance starts with cloneFromVolumeSettings true and
    // cloneFromShareSettings false.
    private boolean cloneFromShareSettings = false;

    private boolean cloneFromVolumeSettings = true;

    private long cloneType = 0;

    // Boxed Boolean: it starts false, but setMarkedForDelete accepts null, so callers of
    // getMarkedForDelete must handle null before unboxing.
    private Boolean markedForDelete = false;

    // Starts as an empty list; the getter returns this same list, so callers that add to it change
    // this object.
    private List<String> cloneList = new ArrayList<>();

    // Defaults to "standard" until set.
    private String sync = "standard";

    private boolean overrideSync;

    // Defaults to the text "None", not null.
    private String snapshotTemplateGroupName = "None";

    private boolean overrideProjectSnapshotSettings = false;

    // Array that is null until set; unlike the list fields it has no empty default.
    private SnapshotSchedule[] snapshotScheduleList;
    
    private ZfsObjectSpaceInfo spaceInfo;
    
    private boolean clone;
    
    private String parentSubProject;
    
    // Protected so subclasses can read it directly, but a direct read skips the fallback in
    // getZfsDataSetName and can be null or blank.
    protected String zfsDataSetName;

    private String origin;

    private String compressedLog;
    
    private boolean overrideCompressedLog;
    
    // Public field with no accessors, null until assigned; nothing in this class computes it from
    // reservation or reservationMetric.
    public Long reservationInByte;

    // No default, so getCopySourceTaskGuids returns null until set, unlike cloneList.
    private List<String> copySourceTaskGuids;

    private String copyReceivingTaskGuid;

    private SpaceUsageThreshold spaceUsageThreshold;

    private String compressionClass;

    private boolean migrationDestination;

    private boolean isSameArrayMigration;

    private boolean isMigrationCompleted;

    // Starts empty; getIndicatorList hands out this list itself, and the setter may replace it
    // with null.
    private List<Indicator> indicatorList = new ArrayList<>();

    public String getSnapshotTemplateGroupName() {
        return snapshotTemplateGroupName;
    }

    public void setSnapshotTemplateGroupName(String snapshotTemplateGroupName) {
        this.snapshotTemplateGroupName = snapshotTemplateGroupName;
    }

    public boolean isOverrideProjectSnapshotSettings() {
        return overrideProjectSnapshotSettings;
    }

    public void setOverrideProjectSnapshotSettings(boolean overrideProjectSnapshotSettings) {
        this.overrideProjectSnapshotSettings = overrideProjectSnapshotSettings;
    }

    public boolean isOverrideSync() {
        return overrideSync;
    }

    public void setOverrideSync(boolean overrideSync) {
        this.overrideSync = overrideSync;
    }

    public String getSync() {
        return sync;
    }

    public void setSync(String sync) {
        this.sync = sync;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getMountPoint() {
        return mountPoint;
    }

    public void setMountPoint(String mountPoint) {
        this.mountPoint = mountPoint;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    // Returns the held list itself, so changes made by the caller show in this object.
    public ArrayList<Snapshot> getSnapshotList() {
        return snapshotList;
    }

    public void setSnapshotList(ArrayList<Snapshot> snapshotList) {
        this.snapshotList = snapshotList;
    }

    // Joins Module.DATA, pool, project and name with Module.DIVIDER between them; the container
    // segment is left out, so a local and a replica dataset with the same three names get the same
    // id. JsonIgnore keeps it out of JSON output.
    @Override
    @JsonIgnore
    public String getSecureId() {
        return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + projectName + Module.DIVIDER + name;
    }

    public String getManualSnapshotName() {
        return manualSnapshotName;
    }

    public void setManualSnapshotName(String manualSnapshotName) {
        this.manualSnapshotName = manualSnapshotName;
    }

    public String getCloneName() {
        return cloneName;
    }

    public void setCloneName(String cloneName) {
        this.cloneName = cloneName;
    }

    public boolean isReadonlyClone() {
        return readonlyClone;
    }

    public void setReadonlyClone(boolean readonlyClone) {
        this.readonlyClone = readonlyClone;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public boolean isOverrideCompression() {
        return overrideCompression;
    }

    public void setOverrideCompression(boolean overrideCompression) {
        this.overrideCompression = overrideCompression;
    }

    public double getReservation() {
        return reservation;
    }

    public void setReservation(double reservation) {
        this.reservation = reservation;
    }

    public String getReservationMetric() {
        return reservationMetric;
    }

    public void setReservationMetric(String reservationMetric) {
        this.reservationMetric = reservationMetric;
    }

    public boolean isReservationEnabled() {
        return reservationEnabled;
    }

    public void setReservationEnabled(boolean reservationEnabled) {
        this.reservationEnabled = reservationEnabled;
    }

    public String getDedup() {
        return dedup;
    }

    public void setDedup(String dedup) {
        this.dedup = dedup;
    }

    public boolean isOverrideDedup() {
        return overrideDedup;
    }

    public void setOverrideDedup(boolean overrideDedup) {
        this.overrideDedup = overrideDedup;
    }

    public String getCopies() {
        return copies;
    }

    public void setCopies(String copies) {
        this.copies = copies;
    }

    public boolean isOverrideCopies() {
        return overrideCopies;
    }

    public void setOverrideCopies(boolean overrideCopies) {
        this.overrideCopies = overrideCopies;
    }

    public String getPrimaryCache() {
        return primaryCache;
    }

    public void setPrimaryCache(String primaryCache) {
        this.primaryCache = primaryCache;
    }

    public boolean isOverridePrimaryCache() {
        return overridePrimaryCache;
    }

    public void setOverridePrimaryCache(boolean overridePrimaryCache) {
        this.overridePrimaryCache = overridePrimaryCache;
    }

    public String getSecondaryCache() {
        return secondaryCache;
    }

    public void setSecondaryCache(String secondaryCache) {
        this.secondaryCache = secondaryCache;
    }

    public boolean isOverrideSecondaryCache() {
        return overrideSecondaryCache;
    }

    public void setOverrideSecondaryCache(boolean overrideSecondaryCache) {
        this.overrideSecondaryCache = overrideSecondaryCache;
    }

    public String getReadonly() {
        return readonly;
    }

    public void setReadonly(String readonly) {
        this.readonly = readonly;
    }

    public boolean isOverrideReadonly() {
        return overrideReadonly;
    }

    public void setOverrideReadonly(boolean overrideReadonly) {
        this.overrideReadonly = overrideReadonly;
    }

    public String getLogbias() {
        return logbias;
    }

    public void setLogbias(String logbias) {
        this.logbias = logbias;
    }

    public boolean isOverrideLogbias() {
        return overrideLogbias;
    }

    public void setOverrideLogbias(boolean overrideLogbias) {
        this.overrideLogbias = overrideLogbias;
    }

    public void setLocalDataset(boolean localDataset) {
        this.localDataset = localDataset;
    }

    public boolean isLocalDataset() {
        return localDataset;
    }

    // Derived, not stored, and hidden from JSON: a true localDataset gives Local and false gives
    // Replica; it is the second segment of both dataset paths below.
    @JsonIgnore
    public String getContainerName() {
        return isLocalDataset() ? "Local" : "Replica";
    }

    public String getZfsDataSetName() {

        // A stored path wins unless it is null or only whitespace. Example: with no stored path,
        // pool tank, project p1, name s1 and a local dataset give tank/Local/p1/s1, and with
        // localDataset false it is tank/Replica/p1/s1. Null parts appear as the text null.
        if (zfsDataSetName != null && !"".equals(zfsDataSetName.trim())) {
            return zfsDataSetName;
        } else {
            return getPoolName() + '/' + getContainerName() + '/' + getProjectName() + '/' + getName();
        }
    }

    // Later calls to setName, setPoolName or setProjectName change getSecureId and
    // getProjectZfsPath but not a stored non-blank path, so the two can drift apart if fields are
    // set after this.
    public void setZfsDataSetName(String zfsDataSetName) {
        // A non-null path is parsed, and its pool, project and dataset name overwrite the three
        // fields; null skips parsing and only clears the stored path, leaving those fields as they
        // were.
        if (zfsDataSetName != null) {
            DatasetPath datasetPath = new DatasetPath(zfsDataSetName);
            this.poolName = datasetPath.getPoolName();
            this.projectName = datasetPath.getProjectName();
            this.name = datasetPath.getDatasetName();
        }
        // Stored as given, even when blank, in which case getZfsDataSetName falls back to building
        // the path from the fields.
        this.zfsDataSetName = zfsDataSetName;
    }

    /**
     * @return the cloneFromShareSettings
     */
    public boolean isCloneFromShareSettings() {
        return cloneFromShareSettings;
    }

    /**
     * @return the cloneFromVolumeSettings
     */
    public boolean isCloneFromVolumeSettings() {
        return cloneFromVolumeSettings;
    }

    /**
     * @param cloneFromShareSettings the cloneFromShareSettings to set
     */
    public void setCloneFromShareSettings(boolean cloneFromShareSettings) {
        this.cloneFromShareSettings = cloneFromShareSettings;
    }

    /**
     * @param cloneFromVolumeSettings the cloneFromVolumeSettings to set
     */
    public void setCloneFromVolumeSettings(boolean cloneFromVolumeSettings) {
        this.cloneFromVolumeSettings = cloneFromVolumeSettings;
    }

    /**
     * @param guid the guid to set
     */
    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @return the guid
     */
    public String getGuid() {
        return guid;
    }

    /**
     * @param purpose the purpose to set
     */
    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    /**
     * @return the purpose
     */
    public String getPurpose() {
        return purpose;
    }

    public void setMarkedForDelete(Boolean markedForDelete) {
        this.markedForDelete = markedForDelete;
    }

    public Boolean getMarkedForDelete() {
        return markedForDelete;
    }

    public void setCloneList(List<String> cloneList) {
        this.cloneList = cloneList;
    }

    public List<String> getCloneList() {
        return cloneList;
    }

    /**
     * @return the autohomeFlag
     */
    public boolean isAutohomeFlag() {
        return autohomeFlag;
    }

    /**
     * @param autohomeFlag the autohomeFlag to set
     */
    public void setAutohomeFlag(boolean autohomeFlag) {
        this.autohomeFlag = autohomeFlag;
    }

    public void setSpaceInfo(ZfsObjectSpaceInfo spaceInfo) {
        this.spaceInfo = spaceInfo;
    }

    public ZfsObjectSpaceInfo getSpaceInfo() {
        return spaceInfo;
    }

    public boolean isClone() {
        return clone;
    }

    public void setClone(boolean clone) {
        this.clone = clone;
    }

    public String getParentSubProject() {
        return parentSubProject;
    }

    public void setParentSubProject(String parentSubProject) {
        this.parentSubProject = parentSubProject;
    }


    public void setCloneType(long cloneType) {
        this.cloneType = cloneType;
    }

    public long getCloneType() {
        return cloneType;
    }

    /**
     * @param origin the origin to set
     */
    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * @return the origin
     */
    public String getOrigin() {
        return origin;
    }

    // Prints the dataset path, with the same fallback as getZfsDataSetName.
    @Override
    public String toString() {
        return getZfsDataSetName();
    }

    /**
     * @return the compressedLog
     */
    public String getCompressedLog() {
        return compressedLog;
    }

    /**
     * @param compressedLog the compressedLog to set
     */
    public void setCompressedLog(String compressedLog) {
        this.compressedLog = compressedLog;
    }

    /**
     * @return the overrideCompressedLog
     */
    public boolean isOverrideCompressedLog() {
        return overrideCompressedLog;
    }

    /**
     * @param overrideCompressedLog the overrideCompressedLog to set
     */
    public void setOverrideCompressedLog(boolean overrideCompressedLog) {
        this.overrideCompressedLog = overrideCompressedLog;
    }

    // Project-level path such as tank/Local/p1, built from the fields and localDataset; it ignores
    // any stored zfsDataSetName, and its container segment always comes from localDataset.
    @JsonIgnore
    public String getProjectZfsPath() {
        return getPoolName() + '/' + getContainerName() + '/' + getProjectName();
    }

    public SnapshotSchedule[] getSnapshotScheduleList() {
        return snapshotScheduleList;
    }

    public void setSnapshotScheduleList(SnapshotSchedule[] snapshotScheduleList) {
        this.snapshotScheduleList = snapshotScheduleList;
    }

    public void setCopyReceivingTaskGuid(String copyReceivingTaskGuid) {
        this.copyReceivingTaskGuid = copyReceivingTaskGuid;
    }

    public String getCopyReceivingTaskGuid() {
        return copyReceivingTaskGuid;
    }

    // May be null, since the field has no default.
    public List<String> getCopySourceTaskGuids() {
        return copySourceTaskGuids;
    }

    public void setCopySourceTaskGuids(List<String> copySourceTaskGuids) {
        this.copySourceTaskGuids = copySourceTaskGuids;
    }

    public String getCompressionClass() {
        return compressionClass;
    }

    public void setCompressionClass(String compressionClass) {
        this.compressionClass = compressionClass;
    }

    public SpaceUsageThreshold getSpaceUsageThreshold() {
        return spaceUsageThreshold;
    }

    public void setSpaceUsageThreshold(SpaceUsageThreshold spaceUsageThreshold) {
        this.spaceUsageThreshold = spaceUsageThreshold;
    }

    public boolean isMigrationDestination() {
        return this.migrationDestination;
    }

    public void setMigrationDestination(boolean migrationDestination) {
        this.migrationDestination = migrationDestination;
    }

    public boolean isSameArrayMigration() {
        return isSameArrayMigration;
    }

    public void setSameArrayMigration(boolean isSameArrayMigration) {
        this.isSameArrayMigration = isSameArrayMigration;
    }

    public boolean isMigrationCompleted() {
        return isMigrationCompleted;
    }

    public void setMigrationCompleted(boolean isMigrationCompleted) {
        this.isMigrationCompleted = isMigrationCompleted;
    }

    public List<Indicator> getIndicatorList() {
        return this.indicatorList;
    }

    public void setIndicatorList(List<Indicator> indicatorList) {
        this.indicatorList = indicatorList;
    }
}
