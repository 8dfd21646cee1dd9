package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.project.service.ProjectTemplateConstants.Protocol;
import com.selsario.skywalk.project.service.ProjectTemplateConstants.Snapshot;

import java.util.HashMap;
import java.util.Map;

/**
 * Virtual server project template defaults. It has the same shape as the VDI template but adds LUN
 * count and size, share count, mount point, quota and reservation.
 */
public class VirtualServerProjectTemplate extends ProjectTemplate {
	
	private static final long serialVersionUID = 1L;
	
	private Protocol intendedProtocol = Protocol.iSCSI;
	/**
	 * Unlike the VDI template, the default schedule group is the QUIESCE variant.
	 */
	private Snapshot snapshotTemplateGroupName = Snapshot.HOURLY_DAILY_WEEKLY_QUIESCE;
	
	private String lunName = "VirtualServerLUN";
	/**
	 * The defaults create one LUN of 10 GiB. The size and its unit are kept separately, so
	 * changing only the unit changes the real size, e.g. 10 with "TiB".
	 */
	private int lunCount = 1;
	private double lunSize = 10;
	private String lunSizeUnit = "GiB";
	
	private String shareName = "VirtualServerShare";
	private int shareCount = 1;
	/**
	 * The mount point stays null unless a caller sets one.
	 */
	private String mountPoint = null;
	private String nfsOrSmbSharing = "on";
	
	/**
	 * The quota flag and value are independent, so turning the flag off keeps the 1 GiB value for
	 * later.
	 */
	private boolean shareQuotaEnabled = false;
	private double shareQuota = 1;
	private String shareQuotaUnit = "GiB";

	/**
	 * Reservation works the same way as quota: off by default, with 1 GiB kept separately from the
	 * flag.
	 */
	private boolean shareReservationEnabled = false;
	private double shareReservation = 1;
	private String shareReservationUnit = "GiB";
	
	/**
	 * Both constructors set the type after super(), so "VirtualServer" overrides any type set by
	 * the base class.
	 */
	VirtualServerProjectTemplate() {
		super();
		this.setType("VirtualServer");
	}
	
	VirtualServerProjectTemplate( Map <String, HashMap <String, String>> summaryPageHiddenProperties) {
		super(summaryPageHiddenProperties);
		this.setType("VirtualServer");
	}

	@Override
	public Protocol getIntendedProtocol() {
		return intendedProtocol;
	}

	public void setIntendedProtocol(Protocol intendedProtocol) {
		this.intendedProtocol = intendedProtocol;
	}
	
	@Override
	public Snapshot getSnapshotTemplateGroupName() {
		return snapshotTemplateGroupName;
	}

	public void setSnapshotTemplateGroupName(Snapshot snapshotTemplateGroupName) {
		this.snapshotTemplateGroupName = snapshotTemplateGroupName;
	}
	
	/**
	 * This purpose string differs from the type string "VirtualServer", so the two must not be
	 * interchanged.
	 */
	@Override
	public String projectPurpose() {
		return "virtual_server";
	}

	/**
	 * @return the shareQuotaEnabled
	 */
	public boolean isShareQuotaEnabled() {
		return shareQuotaEnabled;
	}

	/**
	 * @param shareQuotaEnabled the shareQuotaEnabled to set
	 */
	public void setShareQuotaEnabled(boolean shareQuotaEnabled) {
		this.shareQuotaEnabled = shareQuotaEnabled;
	}


	/**
	 * @return the shareReservationEnabled
	 */
	public boolean isShareReservationEnabled() {
		return shareReservationEnabled;
	}

	/**
	 * @param shareReservationEnabled the shareReservationEnabled to set
	 */
	public void setShareReservationEnabled(boolean shareReservationEnabled) {
		this.shareReservationEnabled = shareReservationEnabled;
	}


	/**
	 * @return the lunName
	 */
	public String getLunName() {
		return lunName;
	}

	/**
	 * @param lunName the lunName to set
	 */
	public void setLunName(String lunName) {
		this.lunName = lunName;
	}

	/**
	 * @return the shareName
	 */
	public String getShareName() {
		return shareName;
	}

	/**
	 * @param shareName the shareName to set
	 */
	public void setShareName(String shareName) {
		this.shareName = shareName;
	}

	/**
	 * @return the shareCount
	 */
	public int getShareCount() {
		return shareCount;
	}

	/**
	 * @param shareCount the shareCount to set
	 */
	public void setShareCount(int shareCount) {
		this.shareCount = shareCount;
	}

	/**
	 * @return the mountPoint
	 */
	public String getMountPoint() {
		return mountPoint;
	}

	/**
	 * @param mountPoint the mountPoint to set
	 */
	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	/**
	 * @return the shareQuota
	 */
	public double getShareQuota() {
		return shareQuota;
	}

	/**
	 * @param shareQuota the shareQuota to set
	 */
	public void setShareQuota(double shareQuota) {
		this.shareQuota = shareQuota;
	}

	/**
	 * @return the shareQuotaUnit
	 */
	public String getShareQuotaUnit() {
		return shareQuotaUnit;
	}

	/**
	 * @param shareQuotaUnit the shareQuotaUnit to set
	 */
	public void setShareQuotaUnit(String shareQuotaUnit) {
		this.shareQuotaUnit = shareQuotaUnit;
	}
	
	/**
	 * @return the shareReservation
	 */
	public double getShareReservation() {
		return shareReservation;
	}

	/**
	 * @param shareReservation the shareReservation to set
	 */
	public void setShareReservation(double shareReservation) {
		this.shareReservation = shareReservation;
	}

	/**
	 * @return the shareReservationUnit
	 */
	public String getShareReservationUnit() {
		return shareReservationUnit;
	}

	/**
	 * @param shareReservationUnit the shareReservationUnit to set
	 */
	public void setShareReservationUnit(String shareReservationUnit) {
		this.shareReservationUnit = shareReservationUnit;
	}
	
	/**
	 * @return the nfsOrSmbSharing
	 */
	public String getNfsOrSmbSharing() {
		return nfsOrSmbSharing;
	}

	/**
	 * @param nfsOrSmbSharing the nfsOrSmbSharing to set
	 */
	public void setNfsOrSmbSharing(String nfsOrSmbSharing) {
		this.nfsOrSmbSharing = nfsOrSmbSharing;
	}

	/**
	 * @return the lunCount
	 */
	public int getLunCount() {
		return lunCount;
	}

	/**
	 * @param lunCount the lunCount to set
	 */
	public void setLunCount(int lunCount) {
		this.lunCount = lunCount;
	}

	/**
	 * @return the lunSize
	 */
	public double getLunSize() {
		return lunSize;
	}

	/**
	 * @param lunSize the lunSize to set
	 */
	public void setLunSize(double lunSize) {
		this.lunSize = lunSize;
	}

	/**
	 * @return the lunSizeUnit
	 */
	public String getLunSizeUnit() {
		return lunSizeUnit;
	}

	/**
	 * @param lunSizeUnit the lunSizeUnit to set
	 */
	public void setLunSizeUnit(String lunSizeUnit) {
		this.lunSizeUnit = lunSizeUnit;
	}


}
