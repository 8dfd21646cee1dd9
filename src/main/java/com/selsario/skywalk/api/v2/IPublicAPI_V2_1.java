/*
 * Declares the v2.1 extension of the public storage-management API: an interface that adds
 * operations on disks, LUN mappings, NFS and SMB network ACLs on shares and projects, snapshot
 * schedules, iSCSI and FC targets and initiators, dataset copies, SNMP and pools, plus the nested
 * data classes those operations take and return. Parameters and fields carry Bean Validation
 * constraints and Check* constraint annotations for a validator to apply to calls. Most operations
 * report their outcome as an int. SubProject_V2_1 is the one nested class with behaviour: it keeps
 * a stored dataset name consistent with its pool, project and name fields.
 */
package com.selsario.skywalk.api.v2;

import com.selsario.skywalk.api.v1.IPublicAPI_V1_0;
import com.selsario.skywalk.common.validation.CheckACLParameters;
import com.selsario.skywalk.common.validation.CheckISCSITarget;
import com.selsario.skywalk.common.validation.CheckNetworkACL;
import com.selsario.skywalk.common.validation.CheckNumber;
import com.selsario.skywalk.common.validation.CheckProject;
import com.selsario.skywalk.common.validation.CheckSchedule;
import com.selsario.skywalk.common.validation.CheckString;
import com.selsario.skywalk.common.validation.CheckSubproject;
import com.selsario.skywalk.common.validation.NumberType;
import com.selsario.skywalk.common.validation.StringType;
import com.selsario.skywalk.project.dto.DatasetPath;
import com.selsario.skywalk.project.dto.UserACL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Adding newly added Functions to original API list established in IPublicAPI_V2.java
 */
public interface IPublicAPI_V2_1 extends com.selsario.skywalk.api.v2.IPublicAPI_V2 {
	/**
	 * Passed as the check argument of CheckProject, both on the Project_V2_1 class and on the
	 * properties parameter of modifyProjectProperties.
	 */
	public final static int PROJECT_ALL = -1;
	public final static int PROJECT_EXCLUDE_POOLNAME_PROJECTNAME = -4;
	public List<Disk_V2_1> getDisksByChassis(@Min(0) int chassisIndex);
	public List<Disk_V2_1> getDisks(@CheckString(StringType.REGEXP_PATTERN_NAME) String regExPattern);
	public int getDiskCount();
	public int identifyDisk(@CheckString(StringType.DISK_ALIAS_NAME) String diskAlias, boolean identify);
	public int identifyDiskByIndex(@Min(0) int chassisIndex, @Min(0) int diskIndex, boolean identify);
	/**
	 * Each returned ITView_V2_1 pairs a host group and target group with a LUN number and a
	 * read-only flag.
	 */
	public List<ITView_V2_1> getVolumeITView(@CheckString(StringType.DATASET_PATH) String volume);
	public List<ITView_V2_1> getProjectDefaultIscsiITView(@CheckString(StringType.DATASET_PATH) String project);
	public List<ITView_V2_1> getProjectDefaultFcITView(@CheckString(StringType.DATASET_PATH) String project);
	/**
	 * Creating a mapping requires a path that passes the DATASET_PATH_LOCAL check, while
	 * deleteMappingFromProject accepts the broader DATASET_PATH kind.
	 */
	public int createMappingForProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project, 
			@CheckString(StringType.INITIATOR_GROUP_NAME) String initiatorGroup, 
			@CheckString(StringType.TARGET_GROUP_NAME) String targetGroup,
			boolean configureLoadBalanceTargets);
	public int deleteMappingFromProject(
			@CheckString(StringType.DATASET_PATH) String project, 
			@CheckString(StringType.INITIATOR_GROUP_NAME) String initiatorGroup, 
			@CheckString(StringType.TARGET_GROUP_NAME) String targetGroup);
	/**
	 * The LUN number is checked by CheckNumber with the LUN_ID rule before the mapping is made.
	 */
	public int createMappingForVolume(@CheckString(StringType.DATASET_PATH_LOCAL) String volume, 
			@CheckString(StringType.INITIATOR_GROUP_NAME) String initiatorGroup, 
			@CheckString(StringType.TARGET_GROUP_NAME) String targetGroup,
			@CheckNumber(NumberType.LUN_ID) int lun,
			boolean configureLoadBalanceTargets);
	/**
	 * deleteVolume, deleteShare and deleteDataset share one shape: a path followed by the
	 * Obsolete, force and recursive flags in that order.
	 */
	public int deleteVolume(@CheckString(StringType.DATASET_PATH) String path,
			boolean Obsolete, boolean force, boolean recursive);
	public int deleteShare(@CheckString(StringType.DATASET_PATH) String path,
			boolean Obsolete, boolean force, boolean recursive);
	public int deleteDataset(@CheckString(StringType.DATASET_PATH) String path,
			boolean Obsolete, boolean force, boolean recursive);
	/**
	 * The clone name is checked as CLONE_NAME; the project and sub-project variants take the same
	 * three flags in the same order.
	 */
	public int cloneReplicaProjectSnapshot(
			@CheckString(StringType.SNAPSHOT_PATH) String snapshotPath, 
			@CheckString(StringType.CLONE_NAME) String clonedProject, 
			boolean localOnly, 
			boolean forcedOverride,
			boolean inheritProjectProperties);
	public int cloneReplicaSubProjectSnapshot(
			@CheckString(StringType.SNAPSHOT_PATH) String snapshotPath, 
			@CheckString(StringType.CLONE_NAME) String clonedSubProject, 
			boolean localOnly, 
			boolean forcedOverride,
			boolean inheritProjectProperties);
	public PoolSpaceInfo_V2_1 getPoolSpaceInfo(@CheckString(StringType.POOL_NAME) String poolName);
	public DatasetSpaceInfo_V2_1 getDatasetSpaceInfo(@CheckString(StringType.DATASET_PATH) String datasetName);
	public int inheritNetworkACLsettingsFromProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project);
	public int setNFSSharingOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String project, boolean val);	
	public int setSMBSharingOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String project, 
			boolean val, String smbDisplayName, boolean restrictGuestAccess);
	public int setNFSNetworkACLsOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String project, @Valid final NetworkACL_V2_1[] networkACLs);
	public int setSMBNetworkACLsOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String project, @Valid final NetworkACL_V2_1[] networkACLs);
	/**
	 * CheckACLParameters applies to the method as a whole, on top of the per-parameter checks;
	 * hostOrNetwork has no per-parameter annotation of its own.
	 */
	@CheckACLParameters
	public int addNFSNetworkACLOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset, 
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork, 
			@CheckString(StringType.ACL_ACCESS_MODE) String accessMode, 
			boolean rootAccessForNFS);
	@CheckACLParameters
	public int addSMBNetworkACLOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset,
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork, 
            @CheckString(StringType.ACL_ACCESS_MODE) String accessMode);
	@CheckACLParameters
	public int removeNFSNetworkACLOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset,
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork);
	@CheckACLParameters
	public int removeSMBNetworkACLOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset,
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork);
	public int removeAllNFSNetworkACLsOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset);
	public int removeAllSMBNetworkACLsOnShare(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset);
	/**
	 * The share variants take a DATASET_PATH, whereas isProjectExposedOverNFS and
	 * isProjectExposedOverSMB require DATASET_PATH_LOCAL.
	 */
	public boolean isShareExposedOverNFS(@CheckString(StringType.DATASET_PATH) String project);
	public boolean isShareExposedOverSMB(@CheckString(StringType.DATASET_PATH) String project);
	public List<NetworkACL_V2_1> getNFSNetworkACLsOnShare(@CheckString(StringType.DATASET_PATH) String dataset);
	public List<NetworkACL_V2_1> getSMBNetworkACLsOnShare(@CheckString(StringType.DATASET_PATH) String dataset);
	public int inheritSnapshotSettingsFromProject(@CheckString(StringType.DATASET_PATH_LOCAL) String localDatasetOrSharePath);
	public boolean isSnapshotSchedulesInheritedFromProject(@CheckString(StringType.DATASET_PATH) String datasetPath);
	public long createSnapshotSchedule(@Valid SnapshotSchedule_V2_1 snapshotSchedule);
	/**
	 * Interface methods are implicitly public, so this matches the others despite the missing
	 * modifier.
	 */
	List<SnapshotSchedule_V2_1> getSnapshotSchedule(@CheckString(StringType.DATASET_PATH_LOCAL) String path);
	/**
	 * deleteSnapshotSchedules takes only a path, while deleteSnapshotSchedule below also takes one
	 * schedule id.
	 */
	public int deleteSnapshotSchedules(@CheckString(StringType.DATASET_PATH_LOCAL) String datasetOrSharePath);
	public int deleteSnapshotSchedule(@CheckString(StringType.DATASET_PATH_LOCAL) String localDatasetOrSharePath, 
			long snapshotScheduleId);
	/**
	 * The pool name uses the NULL_AND_EMPTY_STRINGS_ALLOWED null policy, unlike the host argument,
	 * which uses the default policy.
	 */
	public int createTargetGroup(@CheckString(StringType.TARGET_GROUP_NAME) String host, 
			@CheckString(value=StringType.POOL_NAME, nullPolicy=CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED) String poolName);
	/**
	 * Both group names pass the same TARGET_GROUP_NAME check.
	 */
	public int moveTargetToTargetGroup(@CheckString(StringType.TARGET_GROUP_NAME) String targetGroup1, 
			@CheckString(StringType.TARGET_GROUP_NAME) String targetGroup2);
	public int setNFSSharingOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project, boolean val);	
	public int setSMBSharingOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project, boolean val);
	public int setNFSNetworkACLsOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project, @Valid final NetworkACL_V2_1[] networkACLs);
	public int setSMBNetworkACLsOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project, @Valid final NetworkACL_V2_1[] networkACLs);
	@CheckACLParameters
	public int addNFSNetworkACLOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project, 
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork, 
			@CheckString(StringType.ACL_ACCESS_MODE) String accessMode, 
			boolean rootAccessForNFS);
	@CheckACLParameters
	public int addSMBNetworkACLOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project,
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork, 
            @CheckString(StringType.ACL_ACCESS_MODE) String accessMode);
	@CheckACLParameters
	public int removeNFSNetworkACLOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project,
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork);
	@CheckACLParameters
	public int removeSMBNetworkACLOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project,
			@CheckString(StringType.ACL_HOST_TYPE) String hostType, String hostOrNetwork);
	public int removeAllNFSNetworkACLsOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project);
	public int removeAllSMBNetworkACLsOnProject(@CheckString(StringType.DATASET_PATH_LOCAL) String project);
	public boolean isProjectExposedOverNFS(@CheckString(StringType.DATASET_PATH_LOCAL) String project);
	public boolean isProjectExposedOverSMB(@CheckString(StringType.DATASET_PATH_LOCAL) String project);
	public List<NetworkACL_V2_1> getNFSNetworkACLsOnProject(@CheckString(StringType.DATASET_PATH) String project);
	public List<NetworkACL_V2_1> getSMBNetworkACLsOnProject(@CheckString(StringType.DATASET_PATH) String project);
	public int createProject(@Valid Project_V2_1 project);
	public int modifyProjectProperties(@CheckString(StringType.DATASET_PATH_LOCAL) String projectDatasetPath, 
			@CheckProject(check=IPublicAPI_V2_1.PROJECT_ALL, operation= com.selsario.skywalk.common.validation.CheckProject.ProjectOperation.UPDATE) final Project_V2_1 properties);
	/**
	 * The pool and project are given as separate names here, while getProjectProperty takes a
	 * single dataset path.
	 */
	public Project_V2_1 getProject(@CheckString(StringType.POOL_NAME) String poolName, 
			@CheckString(StringType.PROJECT_NAME) String projectName, boolean getDetails);
	public DatasetProperty_V2_1 getProjectProperty(@CheckString(StringType.DATASET_PATH) String projectDatasetPath, 
			String propertyName);
	public Volume_V2_1 getVolume(@CheckString(StringType.DATASET_PATH) String projectDatasetPath);
	public Share_V2_1 getShare(@CheckString(StringType.DATASET_PATH) String projectDatasetPath);
	public DatasetProperty_V2_1 getShareProperty(@CheckString(StringType.DATASET_PATH) String projectDatasetPath, 
			String propertyName);
	public DatasetProperty_V2_1 getVolumeProperty(@CheckString(StringType.DATASET_PATH) String projectDatasetPath, 
			String propertyName);
	/**
	 * The property name must pass the INHERITABLE_PROJECT_PROPERTY check, unlike the free-form
	 * propertyName of the getters above.
	 */
	public int inheritPropertyFromProject(@CheckString(StringType.DATASET_PATH_LOCAL) String dataset, 
			@CheckString(StringType.INHERITABLE_PROJECT_PROPERTY) String propertyName);
	public int modifyShareProperties(@CheckString(StringType.DATASET_PATH_LOCAL) String shareDatasetPath, 
			@Valid final Share_V2_1 updatedProperties);
	public int modifyVolumeProperties(@CheckString(StringType.DATASET_PATH_LOCAL) String volumeDatasetPath, 
			@Valid final Volume_V2_1 updatedProperties);
	/**
	 * Only the rollback variant checks its snapshot path; the delete variant's path carries no
	 * annotation.
	 */
	public Dependencies listDependenciesAndSnapshotCountOnRollback(@CheckString(StringType.SNAPSHOT_PATH) String snapshotPath);
	public Dependencies listDependenciesAndSnapshotCountOnDelete(String snapshotPath);
	public InitiatorGroup_V2_1[] listInitiatorGroups();
	/**
	 * Bean Validation requires a non-null name of 1 to 512 characters; the iSCSI target and
	 * initiator deletes below allow at most 255.
	 */
	public int deleteTargetGroup(@NotNull @Size(min=1, max=512) String targetGroup);
	public int deleteInitiatorGroup(@NotNull @Size(min=1, max=512) String initiatorGroup);
	/**
	 * Both initiator creators bind a new entry to an existing group by name.
	 */
	public int createFCInitiator(@CheckString(StringType.FC_INITIATOR_NAME) String initiatorName,
						@CheckString(StringType.INITIATOR_GROUP_NAME) String initiatorGroupName);
	public int createISCSITargetForGroup(@CheckString(StringType.TARGET_NAME_SUFFIX) String targetSuffixName,
						@CheckString(StringType.TARGET_NAME_ALIAS) String targetAias, 
						@CheckString(StringType.TARGET_GROUP_NAME) String targetGroupName);
	public int createISCSITarget(@Valid final ISCSITargetCreate_V2_1 target);
	public int deleteISCSITarget(@NotNull @Size(min=1, max=255) String targetName);
	public int deleteISCSIInitiator(@NotNull @Size(min=1, max=255) String initiatorIqn);
	/**
	 * The current target is limited only by length (1 to 255), while the new alias must pass the
	 * TARGET_NAME_ALIAS check.
	 */
	public int modifyISCSITargetAlias(@NotNull @Size(min=1, max=255) String currentTarget,
												@CheckString(StringType.TARGET_NAME_ALIAS) String newTargetAlias);
	public List<ISCSITarget_V2_1> listISCSITargets(@CheckString(StringType.REGEXP_PATTERN_NAME) String namePattern);
	public List<ISCSIInitiator_V2_1> listISCSIInitiators(@CheckString(StringType.REGEXP_PATTERN_NAME) String namePattern);
	public List<FCInitiator_V2_1> listFCInitiators(@CheckString(StringType.REGEXP_PATTERN_NAME) String namePattern);
	public List<FCTarget_V2_1> listFCTargets(@CheckString(StringType.REGEXP_PATTERN_NAME) String namePattern);
	/**
	 * Returns a String; getCopyStatus and abortCopy each take a String that names a copy
	 * operation.
	 */
	public String copyDataset(@Valid final CopySource_V2_1 src, @Valid final CopyDestination_V2_1 dest);
	public CopyStatus_V2_1 getCopyStatus(String copyOpsDatasetName);
	/**
	 * Declares the checked Exception, so every caller has to catch or rethrow it.
	 */
	public void abortCopy(String copyOpsName) throws Exception;
	public String[] listRunningCopyOperations();
	public String[] listAllCopyOperations();
	public ArrayUpgrade_V2_1[] getUpgradeHistory();
	/**
	 * Enabling and modifying both check the community string against the same rule.
	 */
	public int enableSNMPService(@CheckString(StringType.SNMP_COMMUNITIY_STRING_NAME) String communityString);
	public int modifySNMPCommunityString(@CheckString(StringType.SNMP_COMMUNITIY_STRING_NAME) String communityString);
	public boolean isSNMPServiceEnabled();
	public int disableSNMPService();
	public int addSNMPTrapListener(@CheckString(StringType.IPV4_NAME) String ipv4Address,
								   @Min(1) @Max(65535) int port);
	public int removeSNMPTrapListener(@CheckString(StringType.IPV4_NAME) String ipv4Address,
						 			@Min(1) @Max(65535) int port);
	public SNMP_Setting_V2_1 getSNMPSettings();
	/**
	 * The ignoreWarnings flag is passed with the pool name; the export, import and reset calls
	 * take only the name.
	 */
	public int deletePool(@CheckString(StringType.POOL_NAME) String poolName, boolean ignoreWarnings);
	public int exportPool(@CheckString(StringType.POOL_NAME) String poolName);
	public int importPool(@CheckString(StringType.POOL_NAME) String poolName);
	public int resetPoolError(@CheckString(StringType.POOL_NAME) String poolName);
	/**
	 * The operation code is checked against the SCAN_POOL_OPERATION number rule.
	 */
	public int checkPoolIntegrity(@CheckString(StringType.POOL_NAME) String poolName,
						@CheckNumber(NumberType.SCAN_POOL_OPERATION) int operation);
	public void recreateSNMPTables();
	public void resyncSNMPTables();
	/**
	 * The values reuse the Share_V1_0 type from the v1.0 interface, not Share_V2_1.
	 */
	public Map<String, List<IPublicAPI_V1_0.Share_V1_0>> listSharesByMountPoints(String[] mountPoints);
	/**
	 * Takes a PROJECT_DATASET_PATH, a stricter kind than the plain DATASET_PATH used by the
	 * deletes above.
	 */
	public int deleteProject(@CheckString(StringType.PROJECT_DATASET_PATH) String projectDatasetPath);
	public Snapshot_V2_1 getSnapshot(@CheckString(StringType.DATASET_PATH) String datasetPath,
									 @CheckString(StringType.SNAPSHOT_NAME) String snapshotName);
	/**
	 * Data structures
	 *
	 */
	// A simple java pojo to represent the association between initiator group and lun
	public static class ITView_V2_1 {
		/**
		 * All fields are boxed types, so a missing value can be represented as null.
		 */
		public String hostGroupName;
		public String targetGroupName;
		public Integer lunNbr;
		public Boolean readOnly;	
	}
	/**
	 * CheckNetworkACL validates the object as a whole; host has no field-level check, while
	 * hostType and accessMode do.
	 */
	@CheckNetworkACL
	public static class NetworkACL_V2_1 {
		@CheckString(StringType.ACL_HOST_TYPE)
		public String hostType;
		public String host;
		@CheckString(StringType.ACL_ACCESS_MODE)
		public String accessMode;
		/**
		 * A primitive that defaults to false; addSMBNetworkACLOnShare and
		 * addSMBNetworkACLOnProject take no such argument.
		 */
		public boolean rootAccessForNFS;
	}
	public static class PoolSpaceInfo_V2_1 {
		/**
		 * Every metric starts at 0d, so a field that is never filled reads as zero rather than
		 * null.
		 */
		public Double totalPoolSize = 0d;
		public Double originalUsedByDataAndSnapshot = 0d;
		public Double usedByDataAndSnapshot = 0d;
		public Double compressionSavingsPercentage = 0d;
		public Double dedupeSavingsPercentage = 0d;
		public Double totalSavingsPercentage = 0d;
		public Double usedByAll = 0d;
		public Double available = 0d;
		public Double usedByData = 0d;
		public Double usedBySnapshot = 0d;
		public Double usedByReservation = 0d;
		public Double totalMetaSize = 0d;
		public Double usedMeta = 0d;
	}
	public static class DatasetSpaceInfo_V2_1 {
		/**
		 * Holds the same zero defaults as the pool info; volSize is a Long starting at 0L.
		 */
		public Double originalUsedByDataAndSnapshot = 0d;
		public Double usedByDataAndSnapshot = 0d;
		public Double compressionSavingsPercentage = 0d;
		public Double available = 0d;
		public Double usedByData = 0d;
		public Double usedBySnapshot = 0d;
		public Double usedByReservation = 0d;
		public Double quota = 0d;
		public Long volSize = 0L;
	}	
	/**
	 * CheckSchedule validates the schedule as a whole; the date and time fields are plain strings.
	 */
	@CheckSchedule
	public static class Schedule_V2_1 implements Serializable {
		/**
		 * A fixed serialVersionUID keeps serialized forms compatible across compatible class
		 * changes; changing it makes older serialized data fail to deserialize.
		 */
		private static final long serialVersionUID = 3619214655883819665L;
		public long scheduleId;
		public int retentionPeriod;
		public String scheduleIntervalType;
		public int repeatInterval;
		public String startDate;
		public String startTime;
		public String endTime;
		public String daysOfWeek;
		/**
		 * Defaults to 0, so a schedule built without setting a day of month carries 0.
		 */
		public int dayOfMonth = 0;
		public String weekdayOfMonth;
	}
	/**
	 * Adds the target dataset and the quiesce setting to the inherited schedule fields, with its
	 * own serialVersionUID.
	 */
	public static class SnapshotSchedule_V2_1 extends Schedule_V2_1{
		private static final long serialVersionUID = -8697844074941854218L;
		@CheckString(StringType.DATASET_PATH_LOCAL)
		public String datasetPath;
		@CheckString(StringType.QUIESCE_SETTING)
		public String quiesce = "Off";
	}
	/**
	 * Both maps are keyed by String with Integer counts; no serialVersionUID is declared, so one
	 * is computed from the class structure.
	 */
	public static class Dependencies implements Serializable {
		public Map<String, Integer> deleteableSnapCount;
		public Map<String, Integer> deleteableClonesWithSnapCount;
		}
	public static class Disk_V2_1 implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The chassis and bay indices are boxed and may be null, unlike the primitive indices
		 * taken by identifyDiskByIndex.
		 */
		public Integer diskChassisIndex;
		public Integer diskBayIndex;
		public String diskChassisName;
		public String diskSize;
		public String poolName;
		public String diskType;
		public String diskAlias;
		public String deviceId;
		
	}
	public static class InitiatorGroup_V2_1 implements Serializable {
		public String initiatorGroupName;
	    public String intendedProtocol;
	}
	public static class DatasetProperty_V2_1 implements Serializable {
		public String propertyKey;
		/**
		 * Typed as Object, so serializing an instance needs the actual value to be serializable.
		 */
		public Object propertyValue;
	}
	/**
	 * Project data structure
	 *
	 */
	@CheckProject(check=IPublicAPI_V2_1.PROJECT_ALL)
	public static class Project_V2_1 {
		/**
		 * Several fields are declared per line here and in aclInherit/aclMode; each is a separate
		 * public field.
		 */
		public String poolName, projectName;
		public Boolean localDataset;
		public String purpose;
		public String mountPoint;
		public String compression;
		public String compressedLog;
		public List<String> intendedProtocolList;
		public Long quotaInByte;
		/**
		 * A primitive that starts as true, so the quota counts as enabled unless a caller sets it
		 * false.
		 */
		public boolean quotaEnabled = true;
		public String dedup;
		public String copies;
		public String primaryCache;
		public String secondaryCache;
		public String readonly;
		public String logbias;
		public String aclInherit, aclMode;
		public Boolean krbStatus;
		public Long defaultVolumeSizeInByte;
		public String defaultVolumeBlockSize;
		public Boolean defaultThinProvisioning;
		public String sync;
		public String zfsDataSetName;
		public String recordSize;
		/**
		 * Double.MIN_VALUE is the smallest positive double (about 4.9e-324), not a negative
		 * number, so an unset quota compares as greater than zero.
		 */
		public double quota = Double.MIN_VALUE;
		public String quotaMetric;
		public Double defaultVolumeSize;
		public String defaultVolumeSizeUnit;
		public String compressionClass;
		public int anonymousId;
	}
	
	/**
	 * Volume Data structure
	 */
	@CheckSubproject(subclass=Volume_V2_1.class)
	public static class Volume_V2_1 extends SubProject_V2_1{
		/**
		 * CheckSubproject is given this class, letting the validator apply volume-specific rules
		 * on top of the shared sub-project fields.
		 */
		public Long volSize;
		public String volSizeUnit;
		public String luId;
		public Long usedSize;
		public Boolean thinProvisioning;
		public String blockSize;
		public String writeBackCache;
		/**
		 * Boxed flags such as this one can be null as well as true or false.
		 */
		public Boolean overrideViews;
		public String protocol;
	}
	
	/**
	 * Share Data structure
	 */
	@CheckSubproject(subclass=Share_V2_1.class)
	public static class Share_V2_1 extends SubProject_V2_1{
		/**
		 * Passes Share_V2_1.class to CheckSubproject, matching the volume pattern.
		 */
		public Boolean overrideMountPoint;
		public Long quotaInByte;
		public Double quota;
		public String quotaMetric;
		public Boolean quotaEnabled;
		public String mountPoint;
		public Long availableSize;
		public Long totalSize;
		public Boolean overrideSharenfs;
		public Boolean overrideSharesmb;
		public Boolean krbStatus;
		public String cifsDisplayName;
		public Boolean guestStatus;
		public String aclInherit;
		public Boolean overrideAclInherit;
		public String recordSize;
		public Boolean overrideRecordSize;
		public String atime;
		public String nbmand;
		/**
		 * Holds UserACL entries from the project dto package.
		 */
		public ArrayList<UserACL> aclList;
		public int anonymousId;
	}
	
	/**
	 * Sub Project Data Structure
	 */
	public static class SubProject_V2_1 {
		/**
		 * Shared base of Volume_V2_1 and Share_V2_1; most settings come in pairs of a value and an
		 * override Boolean.
		 */
		public String name;
		public String poolName;
		public String projectName;
		public String purpose;
		public String guid;
		public String compression;
		public Boolean overrideCompression;
		/**
		 * Read by getContainerName through auto-unboxing, so it must be non-null before that call
		 * or a NullPointerException is thrown.
		 */
		public Boolean localDataset;
		public Long reservationInByte;
		public Double reservation;
		public String reservationMetric;
		public Boolean reservationEnabled;
		public String dedup;
		public Boolean overrideDedup;
		public String copies;
		public Boolean overrideCopies;
		public String primaryCache;
		public Boolean overridePrimaryCache;
		public String secondaryCache;
		public Boolean overrideSecondaryCache;
		public String readonly;
		public Boolean overrideReadonly;
		public String logbias;
		public Boolean overrideLogbias;
		public String sync;
		public Boolean overrideSync;
		public Boolean overrideProjectSnapshotSettings;
		/**
		 * Protected, so subclasses can reach it directly, while other callers go through
		 * getZfsDataSetName and setZfsDataSetName.
		 */
		protected String zfsDataSetName;
		public String compressedLog;
		public Boolean overrideCompressedLog;
		public String compressionClass;
		
		
		/**
		 * Returns "Local" when localDataset is true and "Replica" when false; getZfsDataSetName
		 * uses it as the second path segment.
		 */
		public String getContainerName() {
			return this.localDataset?"Local":"Replica";
		}
		public String getZfsDataSetName() {
			// A stored name that is null, empty or only whitespace falls through to the built
			// path. For example poolName "p1", localDataset true, projectName "pr", name "v1"
			// yields "p1/Local/pr/v1".
			if(zfsDataSetName != null && !"".equals(zfsDataSetName.trim())) {
				return this.zfsDataSetName;
			}
			// Build the path from pool, container, project and dataset name
			return this.poolName + '/' + getContainerName() + '/' + this.projectName + '/' + this.name;
		}		
		/**
		 * Once a non-blank name is stored, the getter returns it as is, so later edits to
		 * poolName, projectName or name no longer change getZfsDataSetName.
		 */
		public void setZfsDataSetName(String zfsDataSetName) {
			if (zfsDataSetName != null) {
				// Overwrites poolName, projectName and name with the parts DatasetPath returns for
				// the given string; localDataset is left untouched.
				DatasetPath dsp = new DatasetPath(zfsDataSetName);
				this.poolName = dsp.getPoolName();
				this.projectName = dsp.getProjectName(); 
				this.name = dsp.getDatasetName();
			}

			// A null argument clears the stored name but leaves the other fields, so the getter
			// goes back to building the path from them.
			this.zfsDataSetName = zfsDataSetName;
		}
	}
	
	/**
	 * Copy Operation Data Structures
	 */
	public static class CopySource_V2_1 implements Serializable {
		/**
		 * Pool and project names are required, while subProjectName and snapshot also accept null
		 * or empty strings.
		 */
		@CheckString(StringType.POOL_NAME)
		public String poolName;
		@CheckString(StringType.PROJECT_NAME)
		public String projectName;
		@CheckString(value=StringType.SHARE_NAME, nullPolicy=CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED)
		public String subProjectName;
		@CheckString(value=StringType.SNAPSHOT_NAME, nullPolicy=CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED)
		public String snapshot;
	}
	public static class CopyDestination_V2_1 implements Serializable {
		public String hostName;
		@CheckString(StringType.POOL_NAME)
		public String poolName;
		@CheckString(StringType.PROJECT_NAME)
		public String projectName;
		@CheckString(value=StringType.SHARE_NAME, nullPolicy=CheckString.NullPolicy.NULL_AND_EMPTY_STRINGS_ALLOWED)
		public String subProjectNamePrefix;
		/**
		 * Together with subProjectNamePrefix, these bounds and the wildcard describe the
		 * destination sub-project names.
		 */
		public long subProjectNameNumberStart;
		public long subProjectNameNumberEnd;
		public String subProjectNameWildcard;
	}
	public static class CopyStatus_V2_1 implements Serializable{
		/**
		 * Counts and percentComplete are primitive longs and start at 0; the dataset lists are
		 * arrays of names.
		 */
		public long numberOfCopies;
		public long completedCopies;
		public String status;
		public String[] allDatasets;
		public String[] completedDatasets;
		public String[] pendingDatasets;
		String datasetInProgress;
		public long percentComplete;
		public String errorCode;
		public String startTime;
		public String endTime;
	}
	
	/**
	 * iSCSITarget Data Structures
	 */
	public static class ISCSITarget_V2_1 extends ISCSITargetCreate_V2_1{
		/**
		 * Adds the full targetName to the fields used for creation, so listISCSITargets returns
		 * both.
		 */
		public String targetName;
	}
	
	@CheckISCSITarget
	public static class ISCSITargetCreate_V2_1{
		/**
		 * Each creation field passes its own CheckString rule; the CHAP name and secret have no
		 * field-level check.
		 */
		@CheckString(StringType.TARGET_NAME_SUFFIX)
		public String targetSuffixName;
		@CheckString(StringType.TARGET_NAME_ALIAS)
		public String targetAlias;
		@CheckString(StringType.TARGET_GROUP_NAME)
		public String targetGroupName;
		@CheckString(StringType.CHAP_AUTHENTICATION_NAME)
		public String targetAuthenticationMode;
		public String targetChapName;
		public String targetChapSecret;
		/**
		 * Checked as an IP_PORT_NAMES_ARRAY, applied to the whole array.
		 */
		@CheckString(StringType.IP_PORT_NAMES_ARRAY)
		public String[] targetNetworkBinding;
	}
	/**
	 * FCTarget Data Structures
	 */
	public static class FCTarget_V2_1{
		/**
		 * All FC target attributes are plain strings.
		 */
		public String targetName;
		public String targetStatus;
		public String targetNode;
		public String targetGroupName;
		public String targetSpeed;
		public String targetPortType;
	}
	
	/**
	 * Initiator Data Structures
	 */
	public static class FCInitiator_V2_1 {
		public String initiatorName;
		public String initiatorGroupName;
	}
	public static class ISCSIInitiator_V2_1 {
		/**
		 * Unlike FCInitiator_V2_1, also carries CHAP user name and secret.
		 */
		public String initiatorName;
		public String initiatorGroupName;
		public String chapUserName;
		public String chapSecret;
	}
	
	/**
	 * Get Array Upgrade Data structure
	 */
	
	public static class ArrayUpgrade_V2_1 implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * The version and per-node install times are plain strings.
		 */
		public String version;
		public String timeInstalledOnNodeA;
		public String timeInstalledOnNodeB;
	}
	public static class SNMP_Setting_V2_1 {
		/**
		 * Trap listeners come back as strings, while addSNMPTrapListener takes the address and
		 * port separately.
		 */
		public String communityString;
		public String[] trapListeners;
	}
	/**
	 * Get Snapshot structure
	 */
	public static class Snapshot_V2_1 {
		/**
		 * usedSpace and refSpace are boxed Longs and may be null.
		 */
		public String datasetPath;
		public String snapshotName;
		public String snapshotCreationTime;
		public Long usedSpace;
		public Long refSpace;
		public String quiesceStatus;
		public String quiesceDetail;
	}
}
