/*
 * Describes a "Generic" project template: a mutable settings holder whose defaults fill in a
 * custom project's snapshot, dedup, compression, quota, reservation and NFS/SMB sharing choices.
 * Both constructors tag the instance with the type string "Generic" after any parent setup, and
 * projectPurpose reports "custom". Unlike templates that hold a single protocol enum, this one
 * reports no intended protocol and keeps a free list of protocol strings instead.
 */
package com.selsario.skywalk.project.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selsario.skywalk.project.service.ProjectTemplateConstants;
import com.selsario.skywalk.project.service.ProjectTemplateConstants.Compression;
import com.selsario.skywalk.project.service.ProjectTemplateConstants.Deduplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericProjectTemplate extends ProjectTemplate {

    private static final long serialVersionUID = 1L;

    /**
     * Protocol names as plain strings; null until a caller sets a list, and the list is stored by
     * reference.
     */
    private List<String> intendedProtocolList = null;
    private ProjectTemplateConstants.Snapshot snapshotTemplateGroupName = ProjectTemplateConstants.Snapshot.DAILY_WEEKLY;
    private ProjectTemplateConstants.Deduplication dedup = ProjectTemplateConstants.Deduplication.OFF;
    private ProjectTemplateConstants.Compression compression = ProjectTemplateConstants.Compression.LZ4;
    /**
     * A free-form label kept beside the compression enum; no code here checks that the two agree.
     */
    private String compressionClass = "Optimal Performance";
    private boolean projectQuotaEnabled = false;
    /**
     * The quota amount and its unit string are separate fields, so the default pair reads as 1
     * with "GiB"; nothing here converts units or consults projectQuotaEnabled when the amount is
     * read.
     */
    private double projectQuota = 1;
    private String projectQuotaUnit = "GiB";
    private boolean projectReservationEnabled = false;
    /**
     * Like the quota, the reservation amount, unit and enabled flag are stored independently, with
     * a default pair of 1 and "GiB".
     */
    private double projectReservation = 1;
    private String projectReservationUnit = "GiB";
    /**
     * Sharing switches are strings rather than booleans and default to "on"; setters accept any
     * value without checking it.
     */
    private String nfsSharing = "on";
    private String smbSharing = "on";

    /**
     * Package-private, so only code in this package builds templates directly; the type tag is set
     * here because nothing else in this class sets it.
     */
    GenericProjectTemplate() {
        setType("Generic");
    }

    GenericProjectTemplate(Map<String, HashMap<String, String>> summaryPageHiddenProperties) {
        // The hidden-properties map goes to the parent first, then the type tag is applied, so the
        // tag is always "Generic" after construction.
        super(summaryPageHiddenProperties);
        setType("Generic");
    }

    @Override
    public String projectPurpose() {
        return "custom";
    }

    @Override
    @JsonIgnore
    public ProjectTemplateConstants.Protocol getIntendedProtocol() {
        return null;
    }

    @Override
    public ProjectTemplateConstants.Snapshot getSnapshotTemplateGroupName() {
        return snapshotTemplateGroupName;
    }

    public void setSnapshotTemplateGroupName(ProjectTemplateConstants.Snapshot snapshotTemplateGroupName) {
        this.snapshotTemplateGroupName = snapshotTemplateGroupName;
    }

    public boolean isProjectQuotaEnabled() {
        return projectQuotaEnabled;
    }

    public void setProjectQuotaEnabled(boolean projectQuotaEnabled) {
        this.projectQuotaEnabled = projectQuotaEnabled;
    }

    public boolean isProjectReservationEnabled() {
        return projectReservationEnabled;
    }

    public void setProjectReservationEnabled(boolean projectReservationEnabled) {
        this.projectReservationEnabled = projectReservationEnabled;
    }

    public Deduplication getDedup() {
        return dedup;
    }

    public void setDedup(Deduplication dedup) {
        this.dedup = dedup;
    }

    public Compression getCompression() {
        return compression;
    }

    public void setCompression(Compression compression) {
        this.compression = compression;
    }

    public String getCompressionClass() {
        return compressionClass;
    }

    public void setCompressionClass(String compressionClass) {
        this.compressionClass = compressionClass;
    }

    public List<String> getIntendedProtocolList() {
        return intendedProtocolList;
    }

    public void setIntendedProtocolList(List<String> intendedProtocolList) {
        this.intendedProtocolList = intendedProtocolList;
    }

    public String getNfsSharing() {
        return nfsSharing;
    }

    public void setNfsSharing(String nfsSharing) {
        this.nfsSharing = nfsSharing;
    }

    public String getSmbSharing() {
        return smbSharing;
    }

    public void setSmbSharing(String smbSharing) {
        this.smbSharing = smbSharing;
    }

    public double getProjectQuota() {
        return projectQuota;
    }

    public void setProjectQuota(double projectQuota) {
        this.projectQuota = projectQuota;
    }

    public String getProjectQuotaUnit() {
        return projectQuotaUnit;
    }

    public void setProjectQuotaUnit(String projectQuotaUnit) {
        this.projectQuotaUnit = projectQuotaUnit;
    }

    public double getProjectReservation() {
        return projectReservation;
    }

    public void setProjectReservation(double projectReservation) {
        this.projectReservation = projectReservation;
    }

    public String getProjectReservationUnit() {
        return projectReservationUnit;
    }

    public void setProjectReservationUnit(String projectReservationUnit) {
        this.projectReservationUnit = projectReservationUnit;
    }

}
