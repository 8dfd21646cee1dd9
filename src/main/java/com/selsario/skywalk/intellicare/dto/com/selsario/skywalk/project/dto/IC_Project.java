/*
 * Holds one storage project's settings as plain fields with getters and setters, and fills them in
 * a single pass from a Project through copyContents. Scalar settings are assigned directly. The
 * NFS and SMB network ACL lists, the default iSCSI and FC view lists and the space info are
 * instead passed to ConversionHelper together with the matching IC_ class, and the helper's
 * results are stored. The share, volume and snapshot lists are never read from the Project here
 * and change only through their setters. Field initializers supply defaults that last only until
 * copyContents overwrites them.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.ITView;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.Project;
import com.selsario.skywalk.project.dto.Volume;
import com.selsario.skywalk.project.dto.ZfsObjectSpaceInfo;
import com.selsario.skywalk.service.snapshots.dto.Snapshot;
import com.selsario.skywalk.share.dto.Share;

import java.util.ArrayList;
import java.util.List;

/**
 * Typed on Project, so copyContents takes a Project, while nested items are held as
 * IntellicareDataObject values typed on their own source classes.
 */
public class IC_Project implements IntellicareDataObject<Project> {

	private String poolName;
	private String projectName;
	private String guid;
	/**
	 * Starts true, unlike the other primitive booleans; copyContents replaces it with the
	 * Project's value, so this default matters only for an instance that is never filled from a
	 * Project.
	 */
	private boolean localDataset = true;
	private String mountPoint;
	private String compression;
	/**
	 * A quota is kept as three independent fields: the amount as a double, its unit in quotaMetric
	 * and its on/off state in quotaEnabled. Nothing here converts units or checks the amount
	 * against the flag, so a quota of 10 with quotaEnabled false is stored exactly as given.
	 */
	private double quota;
	private String quotaMetric;
	private boolean quotaEnabled;
	/**
	 * Reservation uses the same three-field pattern as quota: amount, unit string and enabled
	 * flag, with no cross-checking between them.
	 */
	private double reservation;
	private String reservationMetric;
	private boolean reservationEnabled;
	private String dedup;
	private String copies;
	private String primaryCache;
	private String secondaryCache;
	private String readonly;
	private String logbias;
	private String sharenfs;
	private String sharesmb;
	/**
	 * Both ACL lists start empty rather than null, so their getters return a usable list before
	 * copyContents runs. copyContents replaces the list object itself, so a list reference
	 * obtained earlier stops reflecting this instance afterwards.
	 */
	private List<IntellicareDataObject<NetworkACL>> nfsNetworkACLList = new ArrayList<IntellicareDataObject<NetworkACL>>();
	private List<IntellicareDataObject<NetworkACL>> smbNetworkACLList = new ArrayList<IntellicareDataObject<NetworkACL>>();
	/**
	 * These ACL defaults, and the volume defaults below, exist only in the initializers;
	 * copyContents overwrites every one of them.
	 */
	private String aclInherit = "on";
	private String aclMode = "passthrough";
	private String recordSize;
	private boolean krbStatus;
	/**
	 * Boxed Double and Boolean, unlike the primitive quota and reservation fields, so they can
	 * hold null when a Project supplies null. Unboxing such a value in a caller throws a
	 * NullPointerException.
	 */
	private Double defaultVolumeSize = 1D;
	private String defaultVolumeSizeUnit = "G";
	private String defaultVolumeBlockSize = "16KB";
	private Boolean defaultThinProvisioning = false;
	/**
	 * Default iSCSI and FC view lists start empty and are replaced with a new list by
	 * copyContents, as the ACL lists are.
	 */
	private List<IntellicareDataObject<ITView>> defaultIscsiViews = new ArrayList<IntellicareDataObject<ITView>>();
	private List<IntellicareDataObject<ITView>> defaultFcViews = new ArrayList<IntellicareDataObject<ITView>>();
	/**
	 * copyContents does not touch this list, so it keeps whatever setSnapshotList last stored, or
	 * an empty list on a fresh instance.
	 */
	private List<IntellicareDataObject<Snapshot>> snapshotList = new ArrayList<IntellicareDataObject<Snapshot>>();
	private boolean readonlyClone;
	/**
	 * Boxed with a false default; after copyContents it holds whatever the Project returns, which
	 * can be null.
	 */
	private Boolean markedForDelete = false;
	private String sync = "standard";
	private boolean haEPBox = false;
	/**
	 * Null until copyContents runs; it is the only single nested object here that goes through
	 * ConversionHelper.cloneObject.
	 */
	private IntellicareDataObject<ZfsObjectSpaceInfo> spaceInfo;
	private String cloneName;
	private String purpose;
	/**
	 * Has no initializer, unlike the other lists, so getIntendedProtocolList returns null on a
	 * fresh instance.
	 */
	private List<String> intendedProtocolList;
	private String compressedLog;
	/**
	 * Share and volume lists are left alone by copyContents; they start empty and change only
	 * through their setters.
	 */
	private List<IntellicareDataObject<Share>> shareList = new ArrayList<IntellicareDataObject<Share>>();
	private List<IntellicareDataObject<Volume>> volumeList = new ArrayList<IntellicareDataObject<Volume>>();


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

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public boolean isLocalDataset() {
		return localDataset;
	}
	
	public void setLocalDataset(boolean localDataset) {
		this.localDataset = localDataset;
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

	public String getRecordSize() {
		return recordSize;
	}

	public void setRecordSize(String recordSize) {
		this.recordSize = recordSize;
	}

	public boolean isKrbStatus() {
		return krbStatus;
	}

	public void setKrbStatus(boolean krbStatus) {
		this.krbStatus = krbStatus;
	}

	public Double getDefaultVolumeSize() {
		return defaultVolumeSize;
	}

	public void setDefaultVolumeSize(Double defaultVolumeSize) {
		this.defaultVolumeSize = defaultVolumeSize;
	}
	
	public String getDefaultVolumeSizeUnit() {
		return defaultVolumeSizeUnit;
	}
	
	public void setDefaultVolumeSizeUnit(String defaultVolumeSizeUnit) {
		this.defaultVolumeSizeUnit = defaultVolumeSizeUnit;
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

	public boolean isReadonlyClone() {
		return readonlyClone;
	}

	public void setReadonlyClone(boolean readonlyClone) {
		this.readonlyClone = readonlyClone;
	}

	public Boolean getMarkedForDelete() {
		return markedForDelete;
	}

	public void setMarkedForDelete(Boolean markedForDelete) {
		this.markedForDelete = markedForDelete;
	}

	public String getSync() {
		return sync;
	}

	public void setSync(String sync) {
		this.sync = sync;
	}

	public boolean isHaEPBox() {
		return haEPBox;
	}

	public void setHaEPBox(boolean haEPBox) {
		this.haEPBox = haEPBox;
	}

	public String getCloneName() {
		return cloneName;
	}

	public void setCloneName(String cloneName) {
		this.cloneName = cloneName;
	}
	
	public String getPurpose() {
		return purpose;
	}
	
	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}
	
	public List<String> getIntendedProtocolList() {
		return intendedProtocolList;
	}
	
	public void setIntendedProtocolList(List<String> intendedProtocolList) {
		this.intendedProtocolList = intendedProtocolList;
	}
	
	public String getCompressedLog() {
		return compressedLog;
	}

	public void setCompressedLog(String compressedLog) {
		this.compressedLog = compressedLog;
	}

	/**
	 * Returns the stored list itself, so adding or removing elements through the result changes
	 * this object's state.
	 */
	public List<IntellicareDataObject<NetworkACL>> getNfsNetworkACLList() {
		return nfsNetworkACLList;
	}

	public void setNfsNetworkACLList(
			List<IntellicareDataObject<NetworkACL>> nfsNetworkACLList) {
		this.nfsNetworkACLList = nfsNetworkACLList;
	}

	public List<IntellicareDataObject<NetworkACL>> getSmbNetworkACLList() {
		return smbNetworkACLList;
	}

	public void setSmbNetworkACLList(
			List<IntellicareDataObject<NetworkACL>> smbNetworkACLList) {
		this.smbNetworkACLList = smbNetworkACLList;
	}
	
	public List<IntellicareDataObject<ITView>> getDefaultIscsiViews() {
		return defaultIscsiViews;
	}

	public void setDefaultIscsiViews(
			List<IntellicareDataObject<ITView>> defaultIscsiViews) {
		this.defaultIscsiViews = defaultIscsiViews;
	}

	public List<IntellicareDataObject<ITView>> getDefaultFcViews() {
		return defaultFcViews;
	}

	public void setDefaultFcViews(List<IntellicareDataObject<ITView>> defaultFcViews) {
		this.defaultFcViews = defaultFcViews;
	}
	
	public IntellicareDataObject<ZfsObjectSpaceInfo> getSpaceInfo() {
		return spaceInfo;
	}
	
	public void setSpaceInfo(IntellicareDataObject<ZfsObjectSpaceInfo> spaceInfo) {
		this.spaceInfo = spaceInfo;
	}

	public List<IntellicareDataObject<Share>> getShareList() {
		return shareList;
	}

	public void setShareList(List<IntellicareDataObject<Share>> shareList) {
		this.shareList = shareList;
	}

	public List<IntellicareDataObject<Volume>> getVolumeList() {
		return volumeList;
	}

	public void setVolumeList(List<IntellicareDataObject<Volume>> volumeList) {
		this.volumeList = volumeList;
	}

	public List<IntellicareDataObject<Snapshot>> getSnapshotList() {
		return snapshotList;
	}

	public void setSnapshotList(List<IntellicareDataObject<Snapshot>> snapshotList) {
		this.snapshotList = snapshotList;
	}

	/**
	 * Overwrites every field except shareList, volumeList and snapshotList with values taken from
	 * obj. obj must not be null, because the first getter call on it would throw a
	 * NullPointerException. Each ConversionHelper call builds a new helper typed on the source
	 * element type and passes the IC_ class to use for the result.
	 */
	@Override
	public void copyContents(Project obj) {

		poolName = obj.getPoolName();
		projectName = obj.getProjectName();
		guid = obj.getGuid();
		localDataset = obj.isLocalDataset();
		mountPoint = obj.getMountPoint();
		compression = obj.getCompression();
		quota = obj.getQuota();
		quotaMetric = obj.getQuotaMetric();
		quotaEnabled = obj.isQuotaEnabled();
		reservation = obj.getReservation();
		reservationMetric = obj.getReservationMetric();
		reservationEnabled = obj.isReservationEnabled();
		dedup = obj.getDedup();
		copies = obj.getCopies();
		primaryCache = obj.getPrimaryCache();
		secondaryCache = obj.getSecondaryCache();
		readonly = obj.getReadonly();
		logbias = obj.getLogbias();
		sharenfs = obj.getSharenfs();
		sharesmb = obj.getSharesmb();
		// The NFS and SMB lists are converted separately, both with IC_NetworkACL as the target
		// class, so each field receives its own result list.
		nfsNetworkACLList = new ConversionHelper<NetworkACL>().cloneDataList(obj.getNfsNetworkACLList(), IC_NetworkACL.class);
		smbNetworkACLList = new ConversionHelper<NetworkACL>().cloneDataList(obj.getSmbNetworkACLList(), IC_NetworkACL.class);
		aclInherit = obj.getAclInherit();
		aclMode = obj.getAclMode();
		recordSize = obj.getRecordSize();
		krbStatus = obj.isKrbStatus();
		defaultVolumeSize = obj.getDefaultVolumeSize();
		defaultVolumeSizeUnit = obj.getDefaultVolumeSizeUnit();
		defaultVolumeBlockSize = obj.getDefaultVolumeBlockSize();
		defaultThinProvisioning = obj.getDefaultThinProvisioning();
		// Both view lists use IC_ITView as the target class, whether the views come from iSCSI or
		// FC.
		defaultIscsiViews = new ConversionHelper<ITView>().cloneDataList(obj.getDefaultIscsiViews(), IC_ITView.class);
		defaultFcViews = new ConversionHelper<ITView>().cloneDataList(obj.getDefaultFcViews(), IC_ITView.class);
		readonlyClone = obj.isReadonlyClone();
		markedForDelete = obj.getMarkedForDelete();
		sync = obj.getSync();
		haEPBox = obj.isHaEPBox();
		// Unlike the lists, this converts a single object through cloneObject, with
		// IC_ZfsObjectSpaceInfo as the target class.
		spaceInfo = new ConversionHelper<ZfsObjectSpaceInfo>().cloneObject(obj.getSpaceInfo(), IC_ZfsObjectSpaceInfo.class);
		cloneName = obj.getCloneName();
		purpose = obj.getPurpose();
		// The returned list reference is stored as it is, without passing through ConversionHelper
		// like the lists above.
		intendedProtocolList = obj.getIntendedProtocolList();
		compressedLog = obj.getCompressedLog();
	}
}
