/*
 * Holds one sub-project's settings as plain fields with getters and setters, and fills them from a
 * SubProject through setParentProps. Most tunable settings come in pairs: the value plus an
 * override boolean. Both halves of each pair are stored as given, and nothing in this class reads
 * a flag to choose between values. setParentProps copies every field through the public setters,
 * converting the snapshot list and the space info with ConversionHelper and storing all other
 * values as returned. It does not implement IntellicareDataObject, so the type system keeps it out
 * of the IntellicareDataObject lists that IC_Project holds.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.snapshots.IC_Snapshot;
import com.selsario.skywalk.project.dto.SubProject;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * No interface ties this class to a source type; the SubProject it mirrors appears only as the
 * parameter of setParentProps.
 */
public class IC_SubProject {

	private String name;
	private String poolName;
	private String projectName;
	private String mountPoint;
	private String type;
	/**
	 * Starts empty, so getSnapshotList never returns null before setParentProps; setParentProps
	 * then replaces the list object.
	 */
	private List<IntellicareDataObject<Snapshot>> snapshotList = new ArrayList<IntellicareDataObject<Snapshot>>();
	private String purpose;
	/**
	 * The explicit false matches the Java default for a boolean field; setParentProps overwrites
	 * it either way.
	 */
	private boolean autohomeFlag = false;
	private String guid;
	private String cloneName;
	private boolean readonlyClone;
	/**
	 * Compression, dedup, copies, primary and secondary cache, readonly, logbias, sync and
	 * compressedLog each have a matching override flag stored beside the value. localDataset and
	 * reservation have no such flag.
	 */
	private String compression;
	private boolean overrideCompression;
	private boolean localDataset;
	/**
	 * A reservation is kept as an amount, a unit string and an enabled flag, with no check between
	 * them; for example, 5 with reservationEnabled false is stored unchanged.
	 */
	private double reservation;
	private String reservationMetric;
	private boolean reservationEnabled;
	private String dedup;
	private boolean overrideDedup;
	private String copies;
	private boolean overrideCopies;
	private String primaryCache;
	private boolean overridePrimaryCache;
	private String secondaryCache;
	private boolean overrideSecondaryCache;
	private String readonly;
	private boolean overrideReadonly;
	private String logbias;
	private boolean overrideLogbias;
	/**
	 * Boxed with a false default; after setParentProps it holds whatever the SubProject returns,
	 * including null.
	 */
	private Boolean markedForDelete = false;
	/**
	 * Starts as an empty list; setParentProps stores the SubProject's list reference in its place
	 * without any conversion.
	 */
	private List<String> cloneList = new ArrayList<String>();
	/**
	 * The "standard" default lasts only until setParentProps, which always calls setSync.
	 */
	private String sync = "standard";
	private boolean overrideSync;
	/**
	 * Defaults to false and is overwritten by setParentProps along with the other override flags.
	 */
	private boolean overrideProjectSnapshotSettings = false;
	/**
	 * Null on a fresh instance and set only by setSpaceInfo or by setParentProps.
	 */
	private IntellicareDataObject<ZfsObjectSpaceInfo> spaceInfo;
	/**
	 * clone, origin and parentSubProject are plain values copied from the SubProject; this class
	 * does not check them against one another.
	 */
	private boolean clone;
	private String origin;
	private String parentSubProject;
	private String compressedLog;
	private boolean overrideCompressedLog;

	public boolean isOverrideProjectSnapshotSettings() {
		return overrideProjectSnapshotSettings;
	}

	public void setOverrideProjectSnapshotSettings(
			boolean overrideProjectSnapshotSettings) {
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
		return projectName;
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

	public void setGuid(String guid) {
		this.guid = guid;
	}
	
	public String getGuid() {
		return guid;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	public String getPurpose() {
		return purpose;
	}
	
	public void setMarkedForDelete(Boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}
	
	public Boolean getMarkedForDelete() {
		return this.markedForDelete;
	}
	
	public void setCloneList(List<String> cloneList) {
		this.cloneList = cloneList;
	}
	
	/**
	 * Returns the stored list itself, so changing its elements changes this object's state.
	 */
	public List<String> getCloneList() {
		return this.cloneList;
	}

	public boolean isAutohomeFlag() {
		return autohomeFlag;
	}
	
	public void setAutohomeFlag(boolean autohomeFlag) {
		this.autohomeFlag = autohomeFlag;
	}
	
	public boolean isClone() {
		return clone;
	}

	public void setClone(boolean clone) {
		this.clone = clone;
	}

	public String getOrigin() {
		return origin;
	}
	
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	public String getParentSubProject() {
		return parentSubProject;
	}

	public void setParentSubProject(String parentSubProject) {
		this.parentSubProject = parentSubProject;
	}

	public String getCompressedLog() {
		return compressedLog;
	}
	
	public void setCompressedLog(String compressedLog) {
		this.compressedLog = compressedLog;
	}
	
	public boolean isOverrideCompressedLog() {
		return overrideCompressedLog;
	}

	public void setOverrideCompressedLog(boolean overrideCompressedLog) {
		this.overrideCompressedLog = overrideCompressedLog;
	}
	
	public List<IntellicareDataObject<Snapshot>> getSnapshotList() {
		return snapshotList;
	}

	public void setSnapshotList(List<IntellicareDataObject<Snapshot>> snapshotList) {
		this.snapshotList = snapshotList;
	}

	public IntellicareDataObject<ZfsObjectSpaceInfo> getSpaceInfo() {
		return spaceInfo;
	}

	public void setSpaceInfo(IntellicareDataObject<ZfsObjectSpaceInfo> spaceInfo) {
		this.spaceInfo = spaceInfo;
	}

	/**
	 * Copies every field of this object from obj, so calling it twice just overwrites the first
	 * result and merges nothing. obj must not be null, because the first getter call would throw a
	 * NullPointerException. The method writes through the public setters instead of assigning
	 * fields directly, so a subclass that overrides a setter also changes what this method stores.
	 */
	public void setParentProps(SubProject obj) {
		setName(obj.getName());
		setPoolName(obj.getPoolName());
		setProjectName(obj.getProjectName());
		setMountPoint(obj.getMountPoint());
		setType(obj.getType());
		// Builds a new snapshot list through ConversionHelper with IC_Snapshot as the target
		// class. That list replaces the field, so references returned earlier by getSnapshotList
		// no longer match it.
		setSnapshotList(new ConversionHelper<Snapshot>().cloneDataList(obj.getSnapshotList(), IC_Snapshot.class));
		setPurpose(obj.getPurpose());
		setAutohomeFlag(obj.isAutohomeFlag());
		setGuid(obj.getGuid());
		setCloneName(obj.getCloneName());
		setReadonlyClone(obj.isReadonlyClone());
		setCompression(obj.getCompression());
		setOverrideCompression(obj.isOverrideCompression());
		setLocalDataset(obj.isLocalDataset());
		setReservation(obj.getReservation());
		setReservationMetric(obj.getReservationMetric());
		setReservationEnabled(obj.isReservationEnabled());
		setDedup(obj.getDedup());
		setOverrideDedup(obj.isOverrideDedup());
		setCopies(obj.getCopies());
		setOverrideCopies(obj.isOverrideCopies());
		setPrimaryCache(obj.getPrimaryCache());
		setOverridePrimaryCache(obj.isOverridePrimaryCache());
		setSecondaryCache(obj.getSecondaryCache());
		setOverrideSecondaryCache(obj.isOverrideSecondaryCache());
		setReadonly(obj.getReadonly());
		setOverrideReadonly(obj.isOverrideReadonly());
		setLogbias(obj.getLogbias());
		setOverrideLogbias(obj.isOverrideLogbias());
		// Passed on as a Boolean, so a null from the SubProject replaces the false default.
		setMarkedForDelete(obj.getMarkedForDelete());
		// Stored as the reference returned, unlike the snapshot list, which goes through
		// ConversionHelper.
		setCloneList(obj.getCloneList());
		setSync(obj.getSync());
		setOverrideSync(obj.isOverrideSync());
		setOverrideProjectSnapshotSettings(obj.isOverrideProjectSnapshotSettings());
		// The only single nested object converted here, through cloneObject with
		// IC_ZfsObjectSpaceInfo as the target class.
		setSpaceInfo(new ConversionHelper<ZfsObjectSpaceInfo>().cloneObject(obj.getSpaceInfo(), IC_ZfsObjectSpaceInfo.class));
		setClone(obj.isClone());
		setOrigin(obj.getOrigin());
		setParentSubProject(obj.getParentSubProject());
		setCompressedLog(obj.getCompressedLog());
		setOverrideCompressedLog(obj.isOverrideCompressedLog());
	}
}
