/*
 * Holds preset settings for a VMware VDI project. The defaults are iSCSI as the intended protocol,
 * an hourly/daily/weekly snapshot group, 100 desktops of average size 20.0, and default LUN and
 * share names with sharing on. Both constructors set the template type to VmwareVDI after the
 * parent constructor runs, and projectPurpose reports vmware_vdi. The overridden protocol and
 * snapshot getters return per-instance fields, so callers that use the ProjectTemplate type see
 * the values set here.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.project.service.ProjectTemplateConstants.Protocol;
import com.selsario.skywalk.project.service.ProjectTemplateConstants.Snapshot;

import java.util.HashMap;
import java.util.Map;

public class VMWareVDIProjectTemplate extends ProjectTemplate {
	
	private static final long serialVersionUID = 1L;

	private Protocol intendedProtocol = Protocol.iSCSI;
	private Snapshot snapshotTemplateGroupName = Snapshot.HOURLY_DAILY_WEEKLY;
	private int totalNumOfDesktops = 100;
	/**
	 * Stored as a double, unlike the int desktop count, so fractional sizes are allowed.
	 */
	private double avgSizeOfDesktop = 20.0;
	
	private String lunName = "VMWareVDILUN";
	private boolean persistent = false;
	
	private String shareName = "VMWareVDIShare";
	/**
	 * A string flag rather than a boolean, defaulting to on.
	 */
	private String nfsOrSmbSharing = "on";
	
	/**
	 * Package-private, so only code in this package creates the template. The type is set after
	 * super(), so it replaces any type the parent constructor set.
	 */
	VMWareVDIProjectTemplate() {
		super();
		this.setType("VmwareVDI");
	}
	
	/**
	 * Same as the no-argument form, but passes the hidden summary-page property map to the parent
	 * constructor.
	 */
	VMWareVDIProjectTemplate( Map < String, HashMap <String,String> > summaryPageHiddenProperties) {
		super(summaryPageHiddenProperties);
		this.setType("VmwareVDI");
	}

	@Override
	public Protocol getIntendedProtocol() {
		return  intendedProtocol;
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

	@Override
	public String projectPurpose() {
		return "vmware_vdi";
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
	 * @return the persistent
	 */
	public boolean isPersistent() {
		return persistent;
	}

	/**
	 * @param persistent the persistent to set
	 */
	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}

	/**
	 * @return the totalNumOfDesktops
	 */
	public int getTotalNumOfDesktops() {
		return totalNumOfDesktops;
	}

	/**
	 * @param totalNumOfDesktops the totalNumOfDesktops to set
	 */
	public void setTotalNumOfDesktops(int totalNumOfDesktops) {
		this.totalNumOfDesktops = totalNumOfDesktops;
	}

	/**
	 * @return the avgSizeOfDesktop
	 */
	public double getAvgSizeOfDesktop() {
		return avgSizeOfDesktop;
	}

	/**
	 * @param avgSizeOfDesktop the avgSizeOfDesktop to set
	 */
	public void setAvgSizeOfDesktop(double avgSizeOfDesktop) {
		this.avgSizeOfDesktop = avgSizeOfDesktop;
	}
	
	
	
}
