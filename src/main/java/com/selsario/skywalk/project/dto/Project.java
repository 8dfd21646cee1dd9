/*
 * Holds the settings of one ZFS project dataset: its pool and name, whether it lives in the local
 * or replica container, quota and reservation, cache and sharing properties, network ACLs, default
 * volume settings for iSCSI and FC, and snapshot schedules. Most members are plain get/set pairs
 * that Jackson can serialize. A few getters derive values instead, and the JsonIgnore ones among
 * them stay out of the JSON: the container name comes from the local flag, the dataset path and
 * secure id come from pool, container and project, and NFS or SMB is enabled when its share string
 * is "on". setAnonymousIdFromField reads sharenfs, so set sharenfs before parsing an anon field.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;
import com.selsario.skywalk.common.exception.ZebiException;
import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.service.snapshots.dto.SnapshotSchedule;

import java.util.ArrayList;
import java.util.List;

public class Project extends BaseDomain {
	private static final long serialVersionUID = 1L;
	private String poolName;
	private String projectName;
	private String guid;
	/**
	 * Defaults to true, so a project built without a DatasetPath is placed in the "Local"
	 * container.
	 */
	private boolean localDataset = true;
	private String mountPoint;
	private String compression;
	/**
	 * The quota number and its unit are kept apart, here 1 with "GiB"; quotaEnabled decides
	 * whether it applies at all.
	 */
	private double quota = 1;
	private String quotaMetric = "GiB";
	private boolean quotaEnabled;
	/**
	 * Same split as the quota: 1 with reservationMetric "GiB", in force only when
	 * reservationEnabled is set.
	 */
	private double reservation = 1;
	private String reservationMetric = "GiB";
	private boolean reservationEnabled;
	private String dedup;
	private String copies;
	private String primaryCache;
	private String secondaryCache;
	private String readonly;
	private String logbias;
	private boolean edit;
	/**
	 * Starts at "off"; isNFSEnabled and isSMBEnabled test these two strings case-insensitively
	 * against "on", so they should not be null when those checks run.
	 */
	private String sharenfs = "off";
	private String sharesmb = "off";
	/**
	 * Both ACL lists start empty rather than null, and the getters hand back these same list
	 * objects.
	 */
	private List<NetworkACL> nfsNetworkACLList = new ArrayList<NetworkACL>();
	private List<NetworkACL> smbNetworkACLList = new ArrayList<NetworkACL>();
	private String aclInherit = "on";
	private String aclMode = "passthrough";
	private String recordSize = "32KiB";

	private boolean forceRecordSize = true;
	private boolean krbStatus;
	/**
	 * The default volume size is a boxed Double paired with its own unit string, 1 with "GiB" to
	 * start.
	 */
	private Double defaultVolumeSize = Double.valueOf(1);
	private String defaultVolumeSizeUnit = "GiB";
	private String defaultVolumeBlockSize = "16KiB";
	private Boolean defaultThinProvisioning = Boolean.valueOf(false);
	private List<ITView> defaultIscsiViews = new ArrayList<ITView>();
	private List<ITView> defaultFcViews = new ArrayList<ITView>();
	/**
	 * Both wizard-data fields stay null until a setter fills them.
	 */
	private ItViewWizardData iscsiItvwd = null;
	private ItViewWizardData fcItvwd = null;
	private String manualSnapshotName;
	private boolean readonlyClone;
	private Boolean markedForDelete = Boolean.valueOf(false);
	private Boolean markedForReversal = Boolean.valueOf(false);
	private String sync = "standard";
	private boolean haEPBox = false;
	
	/**
	 * Starts at the text "None", not null.
	 */
	private String snapshotTemplateGroupName = "None";

	/**
	 * Unlike the list fields, the schedule array starts null, so readers must allow for a missing
	 * array.
	 */
	private SnapshotSchedule[] snapshotScheduleList; 
	
	public ItViewWizardData getIscsiItvwd() {
		return iscsiItvwd;
	}

	public void setIscsiItvwd(ItViewWizardData iscsiItvwd) {
		this.iscsiItvwd = iscsiItvwd;
	}

	public ItViewWizardData getFcItvwd() {
		return fcItvwd;
	}

	public void setFcItvwd(ItViewWizardData fcItvwd) {
		this.fcItvwd = fcItvwd;
	}

	/**
	 * Keeps every field default; Jackson needs a no-argument constructor to build the object
	 * before it calls setters.
	 */
	public Project() {
	}

	public String getSnapshotTemplateGroupName() {
		return snapshotTemplateGroupName;
	}

	public void setSnapshotTemplateGroupName(String snapshotTemplateGroupName) {
		this.snapshotTemplateGroupName = snapshotTemplateGroupName;
	}

	public boolean isHaEPBox() {
		return haEPBox;
	}

	public void setHaEPBox(boolean haEPBox) {
		this.haEPBox = haEPBox;
	}

	public String getSync() {
		return sync;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	/**
	 * Fields not copied from dp keep their defaults.
	 */
	public Project(DatasetPath dp) {
		poolName = dp.getPoolName();
		// The match is exact and case-sensitive: a container name of "Local" sets the flag, while
		// "local", "Replica" or null all clear it, and the project then reports "Replica".
		localDataset = "Local".equals(dp.getContainerName());
		projectName = dp.getProjectName();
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

	public String getCompression() {
		return compression;
	}

	public void setCompression(String compression) {
		this.compression = compression;
	}

	public double getQuota() {
		return quota;
	}

	public void setQuota(double quota) {
		this.quota = quota;
	}

	public String getQuotaMetric() {
		return quotaMetric;
	}

	public void setQuotaMetric(String quotaMetric) {
		this.quotaMetric = quotaMetric;
	}

	public boolean isQuotaEnabled() {
		return quotaEnabled;
	}

	public void setQuotaEnabled(boolean quotaEnabled) {
		this.quotaEnabled = quotaEnabled;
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

	public boolean isEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit = edit;
	}

	public String getSharenfs() {
		return sharenfs;
	}

	public void setSharenfs(String sharenfs) {
		this.sharenfs = sharenfs;
	}

	public String getSharesmb() {
		return sharesmb;
	}

	public void setSharesmb(String sharesmb) {
		this.sharesmb = sharesmb;
	}

	public List<NetworkACL> getNfsNetworkACLList() {
		return nfsNetworkACLList;
	}

	public void setNfsNetworkACLList(List<NetworkACL> nfsNetworkACLList) {
		this.nfsNetworkACLList = nfsNetworkACLList;
	}

	public List<NetworkACL> getSmbNetworkACLList() {
		return smbNetworkACLList;
	}

	public void setSmbNetworkACLList(List<NetworkACL> smbNetworkACLList) {
		this.smbNetworkACLList = smbNetworkACLList;
	}

	public boolean isLocalDataset() {
		return localDataset;
	}

	public void setLocalDataset(boolean localDataset) {
		this.localDataset = localDataset;
	}

	@JsonIgnore
	@Override
	public String getSecureId() {
		// With pool "tank" and project "p1" this yields Module.DATA, then the divider, "tank", the
		// divider, "p1" and a trailing divider; a null pool or project is written as the text
		// "null".
		return Module.DATA + Module.DIVIDER + poolName + Module.DIVIDER + projectName + Module.DIVIDER;
	}

	public Double getDefaultVolumeSize() {
		return defaultVolumeSize;
	}

	public void setDefaultVolumeSize(Double defaultVolumeSize) {
		this.defaultVolumeSize = defaultVolumeSize;
	}

	public String getDefaultVolumeBlockSize() {
		return defaultVolumeBlockSize;
	}

	public void setDefaultVolumeBlockSize(String defaultVolumeBlockSize) {
		this.defaultVolumeBlockSize = defaultVolumeBlockSize;
	}

	public Boolean getDefaultThinProvisioning() {
		return defaultThinProvisioning;
	}

	public void setDefaultThinProvisioning(Boolean defaultThinProvisioning) {
		this.defaultThinProvisioning = defaultThinProvisioning;
	}

	public void setDefaultVolumeSizeUnit(String defaultVolumeSizeUnit) {
		this.defaultVolumeSizeUnit = defaultVolumeSizeUnit;
	}

	public String getDefaultVolumeSizeUnit() {
		return defaultVolumeSizeUnit;
	}

	public String getAclInherit() {
		return aclInherit;
	}

	public void setAclInherit(String aclInherit) {
		this.aclInherit = aclInherit;
	}

	public String getAclMode() {
		return aclMode;
	}

	public void setAclMode(String aclMode) {
		this.aclMode = aclMode;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getManualSnapshotName() {
		return manualSnapshotName;
	}

	public void setManualSnapshotName(String manualSnapshotName) {
		this.manualSnapshotName = manualSnapshotName;
	}

	public String getCopies() {
		return copies;
	}

	public void setCopies(String copies) {
		this.copies = copies;
	}

	public String getPrimaryCache() {
		return primaryCache;
	}

	public void setPrimaryCache(String primaryCache) {
		this.primaryCache = primaryCache;
	}

	public String getSecondaryCache() {
		return secondaryCache;
	}

	public void setSecondaryCache(String secondaryCache) {
		this.secondaryCache = secondaryCache;
	}

	public String getReadonly() {
		return readonly;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	public String getLogbias() {
		return logbias;
	}

	public void setLogbias(String logbias) {
		this.logbias = logbias;
	}

	public String getRecordSize() {
		return recordSize;
	}

	public void setRecordSize(String recordSize) {
		this.recordSize = recordSize;
	}

	public boolean isForceRecordSize() {
		return forceRecordSize;
	}

	public void setForceRecordSize(boolean forceRecordSize) {
		this.forceRecordSize = forceRecordSize;
	}

	@JsonIgnore
	public String getContainerName() {
		// Only two containers exist here, so any project not flagged local is treated as a
		// replica.
		return isLocalDataset() ? "Local" : "Replica";
	}

	/**
	 * Joins pool, container and project with slashes: pool "tank", project "p1" gives
	 * "tank/Local/p1", or "tank/Replica/p1" once localDataset is false. A null part is appended as
	 * "null".
	 */
	public String getZfsDataSetName() {
		return (new StringBuilder()).append(getPoolName()).append('/').append(getContainerName()).append('/').append(getProjectName()).toString();
	}

	// The dataset name is always derived from pool, container and project.
	public void setZfsDataSetName(String dn) {

	}

	public boolean isReadonlyClone() {
		return readonlyClone;
	}

	public void setReadonlyClone(boolean readonlyClone) {
		this.readonlyClone = readonlyClone;
	}

	public void setMarkedForDelete(Boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}

	public Boolean getMarkedForDelete() {
		return markedForDelete;
	}

	/**
	 * The live list is returned, so a caller who adds to it changes this project's default views.
	 */
	public List<ITView> getDefaultIscsiViews() {
		return defaultIscsiViews;
	}

	public void setDefaultIscsiViews(List<ITView> views) {
		defaultIscsiViews = views;
	}

	public List<ITView> getDefaultFcViews() {
		return defaultFcViews;
	}

	public void setDefaultFcViews(List<ITView> views) {
		defaultFcViews = views;
	}

	public void setSpaceInfo(ZfsObjectSpaceInfo spaceInfo) {
		this.spaceInfo = spaceInfo;
	}

	public ZfsObjectSpaceInfo getSpaceInfo() {
		return spaceInfo;
	}

	private ZfsObjectSpaceInfo spaceInfo;
	private String cloneName;

	public String getCloneName() {
		return cloneName;
	}

	public void setCloneName(String cloneName) {
		this.cloneName = cloneName;
	}

	public boolean isKrbStatus() {
		return krbStatus;
	}

	public void setKrbStatus(boolean krbStatus) {
		this.krbStatus = krbStatus;
	}

	private String purpose;

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

	private List<String> intendedProtocolList = new ArrayList<String>();

	public List<String> getIntendedProtocolList() {
		return intendedProtocolList;
	}

	public void setIntendedProtocolList(List<String> intendedProtocolList) {
		this.intendedProtocolList = intendedProtocolList;
	}

	private String origin;

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	@Override
	public String toString() {
		// Printing or logging a project shows its dataset path, such as "tank/Local/p1".
		return getZfsDataSetName();
	}

	private String compressedLog;

	public String getCompressedLog() {
		return compressedLog;
	}

	public void setCompressedLog(String compressedLog) {
		this.compressedLog = compressedLog;
	}

	public Boolean getMarkedForReversal() {
		return markedForReversal;
	}

	public void setMarkedForReversal(Boolean markedForReversal) {
		this.markedForReversal = markedForReversal;
	}

	@JsonIgnore
	public boolean isNFSEnabled() {
		// "on" in any case, such as "ON", counts as enabled; "off" or any other value does not.
		return getSharenfs().equalsIgnoreCase("on");
	}

	@JsonIgnore
	public boolean isSMBEnabled() {
		return getSharesmb().equalsIgnoreCase("on");
	}
	private String sourceQuota;

	public String getSourceQuota() {
		return sourceQuota;
	}

	public void setSourceQuota(String sourceQuota) {
		this.sourceQuota = sourceQuota;
	}

	public SnapshotSchedule[] getSnapshotScheduleList() {
		return snapshotScheduleList;
	}

	public void setSnapshotScheduleList(SnapshotSchedule[] snapshotScheduleList) {
		this.snapshotScheduleList = snapshotScheduleList;
	}

	private String zfsDataSetName;
	/**
	 * These two byte counts are public fields with no accessors and stay null until code sets them
	 * directly.
	 */
	public Long quotaInByte;
	public Long defaultVolumeSizeInByte;
	private String npivStatus;
	private SpaceUsageThreshold spaceUsageThreshold;
	private String compressionClass;
	private String sourceGuid;
	private boolean migrationDestination;

	public String getSourceGuid() {
		return sourceGuid;
	}

	public void setSourceGuid(String sourceGuid) {
		this.sourceGuid = sourceGuid;
	}

	public String getNpivStatus() {
		return npivStatus;
	}

	public void setNpivStatus(String npivStatus) {
		this.npivStatus = npivStatus;
	}

	public boolean isMigrationDestination() {
		return migrationDestination;
	}

	public void setMigrationDestination(boolean migrationDestination) {
		this.migrationDestination = migrationDestination;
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

	private List<Indicator> indicatorList = new ArrayList<Indicator>();

	public List<Indicator> getIndicatorList() {
		return indicatorList;
	}

	public void setIndicatorList(List<Indicator> indicatorList) {
		this.indicatorList = indicatorList;
	}
	/**
	 * Starts at the nobody id from NetworkACL until an anon field or setter replaces it.
	 */
	private int anonymousId = NetworkACL.USERID_DEFAULT_NOBODY;

	public int getAnonymousId() {
		return anonymousId;
	}

	public void setAnonymousId(int anonymousUserOrGroupId) {
		this.anonymousId = anonymousUserOrGroupId;
	}

	// Parses an "anon=<id>" sharing field into the anonymous user or group id.
	public void setAnonymousIdFromField(StringBuilder anonKeyValue) {
		// A null or empty builder is rejected at once with a ZebiException, before any split.
		if (null != anonKeyValue && anonKeyValue.length() > 0) {
			// String.split drops trailing empty pieces, so "anon=65534" gives two parts, while
			// "anon=" gives only one and "a=b=c" gives three.
			String[] fieldParts = anonKeyValue.toString().split("=");
			// Anything other than exactly one key and one value falls through to the else branch
			// and its exception.
			if (null != fieldParts && 2 == fieldParts.length) {

				// The || short-circuits, so isNFSEnabled runs only after the blank check on
				// sharenfs has returned false; a blank or non-"on" sharenfs makes the anon field
				// invalid.
				if (StringUtil.isWhite(getSharenfs()) || !isNFSEnabled()) {

					throw new ZebiException("Invalid anon field detected in" 
							+ " sharing property, anon only supported by NFS.");
				}
				// For "anon=65534" this stores 65534; a value that is not an integer, such as
				// "anon=abc", throws NumberFormatException from Integer.valueOf, not
				// ZebiException, and anonymousId keeps its old value.
				anonymousId = Integer.valueOf(fieldParts[1]);
			} else {
				throw new ZebiException("Invalid anon field detected in" 
						+ " sharing property, expecting one" + " key value component.");
			}
		} else {
			throw new ZebiException("Invalid anon field detected in sharing"
					+ " property, detected empty key value component.");
		}
	}
}
