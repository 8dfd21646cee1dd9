/*
 * Holds the settings and last-run state of one backup job: the pool and project being backed up,
 * which datasets are in scope, compression, retention counts, incremental and full schedules, the
 * target, and the outcome of the latest run. It is a mutable bean whose accessors only store and
 * return values, with bean-validation and custom string checks declared on the fields. toString
 * and getSecureId build display and identity strings from the pool and path fields.
 */
package com.selsario.skywalk.s3.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.StringType;
import com.selsario.skywalk.s3.util.S3BackedObject;
import com.selsario.skywalk.service.scheduler.dto.Schedule;

import java.util.List;

import javax.validation.constraints.NotNull;

public class S3BackupConfig extends BaseDomain implements S3BackedObject {


	/**
	 * Picks how the dataset lists are read; nothing in this class ties the option to the lists, so
	 * both lists can be set whatever option is chosen.
	 */
	public enum ScopeOption {
		FULL,
		INCLUDE, 
		EXCLUDE
	}
	
	/**
	 * Returned by getVersion; the class has no setter for it.
	 */
	private int version = 1;

	@CheckString(StringType.POOL_NAME)
	private String poolName;
	private String poolGuid;
	@CheckString(StringType.PROJECT_DATASET_PATH)
	private String projectPath; // poolname/projectName/volumeName
	private String projectGuid;

	private String guid;

	/**
	 * Bean validation rejects a config with no scope option whenever it is validated.
	 */
	@NotNull
	private ScopeOption scopeOption;
	
	private List<String> excludeDatasetList;
	private List<String> includeDatasetList;
		
	private boolean compress;
	

	private String lastSnapshotName;
	private long lastBackupTimestamp = 0;

	/**
	 * sparse, disabled, paused and lastFailed all start false, and errorMessage starts null.
	 */
	private boolean sparse = false;

	private boolean disabled = false;
	private boolean paused = false;
	private boolean lastFailed = false;
	private String errorMessage;
	
	/**
	 * The schedule id and the Schedule object are kept in separate fields, and setting one never
	 * updates the other; the same holds for the full schedule pair below.
	 */
	private long incrementalScheduleId = 0;
	private Schedule incrementalSchedule;
	
	private long fullScheduleId = 0;
	private Schedule fullSchedule;
	
	private S3BackupStatus currentStatus;
	
	
	/**
	 * Retention settings start at zero and false; nothing here checks that the counts are
	 * non-negative.
	 */
	private int numFullBackups;
	private boolean keepAllIncrementals;
	private int backupsToKeepIncrementals = 0;

	/**
	 * Required by bean validation; the target object below is held separately and is not filled in
	 * from this guid here.
	 */
	@NotNull
	private String targetGuid;
	
	private S3Target target;
	
	private String arrayName;
	private String arrayGuid;

	public String getPoolName() {
		return poolName;
	}

	public void setPoolName(String poolName) {
		this.poolName = poolName;
	}

	public String getPoolGuid() {
		return poolGuid;
	}


	public void setPoolGuid(String poolGuid) {
		this.poolGuid = poolGuid;
	}

	public String getProjectPath() {
		return projectPath;
	}


	public void setProjectPath(String projectName) {
		this.projectPath = projectName;
	}

	public String getProjectGuid() {
		return projectGuid;
	}

	public void setProjectGuid(String projectGuid) {
		this.projectGuid = projectGuid;
	}
	
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public ScopeOption getScopeOption() {
		return scopeOption;
	}

	/**
	 * Stores any option, not just EXCLUDE, despite the parameter name.
	 */
	public void setScopeOption(ScopeOption excludeOption) {
		this.scopeOption = excludeOption;
	}


	public List<String> getExcludeDatasetList() {
		return excludeDatasetList;
	}

	public void setExcludeDatasetList(List<String> excludeDatasetList) {
		this.excludeDatasetList = excludeDatasetList;
	}

	public List<String> getIncludeDatasetList() {
		return includeDatasetList;
	}

	public void setIncludeDatasetList(List<String> includeDatasetList) {
		this.includeDatasetList = includeDatasetList;
	}

	public boolean isCompress() {
		return compress;
	}

	public void setCompress(boolean compress) {
		this.compress = compress;
	}

	public String getLastSnapshotName() {
		return lastSnapshotName;
	}

	public void setLastSnapshotName(String lastSnapshotName) {
		this.lastSnapshotName = lastSnapshotName;
	}

	public boolean isSparse() {
		return sparse;
	}

	public void setSparse(boolean sparse) {
		this.sparse = sparse;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public boolean isLastFailed() {
		return lastFailed;
	}

	public void setLastFailed(boolean lastFailed) {
		this.lastFailed = lastFailed;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		// Null fields print as "null". For guid "g1", pool "tank" and path "tank/proj/vol" this
		// gives "g1 [tank/tank/proj/vol]", with the pool appearing twice because the path, as
		// noted on its field, begins with it.
		return getGuid() + " [" + poolName + "/" + projectPath + "]";
	}

	public String getTargetGuid() {
		return targetGuid;
	}

	public void setTargetGuid(String targetGuid) {
		this.targetGuid = targetGuid;
	}

	public long getLastBackupTimestamp() {
		return lastBackupTimestamp;
	}

	public void setLastBackupTimestamp(long lastBackupTimestamp) {
		this.lastBackupTimestamp = lastBackupTimestamp;
	}

	public long getIncrementalScheduleId() {
		return incrementalScheduleId;
	}

	public void setIncrementalScheduleId(long incrementalScheduleId) {
		this.incrementalScheduleId = incrementalScheduleId;
	}

	public Schedule getIncrementalSchedule() {
		return incrementalSchedule;
	}

	public void setIncrementalSchedule(Schedule incrementalSchedule) {
		this.incrementalSchedule = incrementalSchedule;
	}

	public long getFullScheduleId() {
		return fullScheduleId;
	}

	public void setFullScheduleId(long fullScheduleId) {
		this.fullScheduleId = fullScheduleId;
	}

	public Schedule getFullSchedule() {
		return fullSchedule;
	}

	public void setFullSchedule(Schedule fullSchedule) {
		this.fullSchedule = fullSchedule;
	}

	public S3Target getTarget() {
		return target;
	}

	public void setTarget(S3Target target) {
		this.target = target;
	}


	public String getArrayName() {
		return arrayName;
	}

	public void setArrayName(String arrayName) {
		this.arrayName = arrayName;
	}

	public String getArrayGuid() {
		return arrayGuid;
	}

	public void setArrayGuid(String arrayGuid) {
		this.arrayGuid = arrayGuid;
	}

	public int getNumFullBackups() {
		return numFullBackups;
	}

	public void setNumFullBackups(int numFullBackups) {
		this.numFullBackups = numFullBackups;
	}

	public boolean isKeepAllIncrementals() {
		return keepAllIncrementals;
	}

	public void setKeepAllIncrementals(boolean keepAllIncrementals) {
		this.keepAllIncrementals = keepAllIncrementals;
	}

	public int getBackupsToKeepIncrementals() {
		return backupsToKeepIncrementals;
	}

	public void setBackupsToKeepIncrementals(int backupsToKeepIncrementals) {
		this.backupsToKeepIncrementals = backupsToKeepIncrementals;
	}


	public S3BackupStatus getCurrentStatus() {
		return currentStatus;
	}

	public void setCurrentStatus(S3BackupStatus s3Status) {
		this.currentStatus = s3Status;
	}

	/**
	 * These are declared after the accessors but initialised like the other fields, so both flags
	 * start false for every new instance.
	 */
	private boolean lastBackupManual = false;
	private boolean lastBackupFull = false;

	public boolean isLastBackupManual() {
		return lastBackupManual;
	}

	public void setLastBackupManual(boolean lastBackupManual) {
		this.lastBackupManual = lastBackupManual;
	}

	public boolean isLastBackupFull() {
		return lastBackupFull;
	}

	public void setLastBackupFull(boolean lastBackupFull) {
		this.lastBackupFull = lastBackupFull;
	}

	@Override
	@JsonIgnore
	public String getSecureId() {
		// Concatenates DATA, the divider, the pool name and two dividers with nothing between
		// them, so a null pool name appears as "null". @JsonIgnore keeps this value out of
		// Jackson's JSON output.
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + Module.DIVIDER;
	}

	@Override
	public int getVersion() {
		return version;
	}
}
