/*
 * Describes a Hyper-V VDI project template: a mutable settings holder with defaults for protocol,
 * snapshot group, desktop count and size, LUN and share names and one combined sharing switch.
 * Both constructors tag the instance "HyperVVDI", and projectPurpose reports "hyperv_vdi". Unlike
 * the generic template, getIntendedProtocol returns a stored enum that defaults to SMB.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.project.service.ProjectTemplateConstants.Protocol;
import com.selsario.skywalk.project.service.ProjectTemplateConstants.Snapshot;

import java.util.HashMap;
import java.util.Map;

public class HyperVVDIProjectTemplate extends ProjectTemplate {

    private static final long serialVersionUID = 1L;

    private Protocol intendedProtocol = Protocol.SMB;
    private Snapshot snapshotTemplateGroupName = Snapshot.DAILY_WEEKLY;
    /**
     * Desktop count and average desktop size are stored separately; nothing in this class
     * multiplies them into a total capacity.
     */
    private int totalNumOfDesktops = 100;
    private double avgSizeOfDesktop = 20;
    private String lunName = "HyperVVDILUN";
    private boolean persistent = false;
    private String shareName = "HyperVVDIShare";
    /**
     * One string switch covers both NFS and SMB sharing, defaulting to "on" with no validation.
     */
    private String nfsOrSmbSharing = "on";

    HyperVVDIProjectTemplate() {
        setType("HyperVVDI");
    }

    HyperVVDIProjectTemplate(Map<String, HashMap<String, String>> summaryPageHiddenProperties) {
        // The parent receives the hidden-properties map before the type tag is set.
        super(summaryPageHiddenProperties);
        setType("HyperVVDI");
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

    @Override
    public String projectPurpose() {
        return "hyperv_vdi";
    }

    public String getShareName() {
        return shareName;
    }

    public void setShareName(String shareName) {
        this.shareName = shareName;
    }

    public String getNfsOrSmbSharing() {
        return nfsOrSmbSharing;
    }

    public void setNfsOrSmbSharing(String nfsOrSmbSharing) {
        this.nfsOrSmbSharing = nfsOrSmbSharing;
    }

    public int getTotalNumOfDesktops() {
        return totalNumOfDesktops;
    }

    public void setTotalNumOfDesktops(int totalNumOfDesktops) {
        this.totalNumOfDesktops = totalNumOfDesktops;
    }

    public double getAvgSizeOfDesktop() {
        return avgSizeOfDesktop;
    }

    public void setAvgSizeOfDesktop(double avgSizeOfDesktop) {
        this.avgSizeOfDesktop = avgSizeOfDesktop;
    }

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

}
