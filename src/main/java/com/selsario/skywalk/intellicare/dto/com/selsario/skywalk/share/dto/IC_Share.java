/*
 * Copies a Share's settings into an IC_Share. The settings are quota and per-user quota values,
 * NFS and SMB share strings with their override flags, Kerberos, guest and CIFS display-name
 * values, ACL inheritance, record size, atime, nbmand, and four ACL lists. copyContents reads each
 * scalar straight from the Share and converts each ACL list into IC_ types through
 * ConversionHelper.cloneDataList. It then calls setParentProps, which fills what IC_SubProject
 * holds. Getters and setters read or replace single fields before or after that copy.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.share.dto;

import com.selsario.skywalk.intellicare.ConversionHelper;
import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_AutohomeACL;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_NetworkACL;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_SubProject;
import com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto.IC_UserACL;
import com.selsario.skywalk.project.dto.AutohomeACL;
import com.selsario.skywalk.project.dto.NetworkACL;
import com.selsario.skywalk.project.dto.UserACL;
import com.selsario.skywalk.share.dto.Share;

import java.util.ArrayList;
import java.util.List;

public class IC_Share extends IC_SubProject implements IntellicareDataObject<Share> {

    private boolean overrideMountPoint;
    private double quota;

    private String quotaMetric;
    private boolean quotaEnabled;
    /**
     * Starts true, so a new object reports itself editable until copyContents or setEdit replaces
     * the value.
     */
    private boolean edit = true;

    /**
     * Held as a string defaulting to "on" rather than a boolean; copyContents replaces it with
     * whatever the Share returns, null included.
     */
    private String autohomeEnabled = "on";
    /**
     * Each list field starts empty, so getters on a new object return an empty list, not null.
     * Getters return the stored list itself, so a caller that changes it changes this object.
     */
    private List<IntellicareDataObject<AutohomeACL>> autohomeAclList = new ArrayList<IntellicareDataObject<AutohomeACL>>();

    private boolean workgroupMode = false;
    /**
     * Per-user quota follows the same shape as the share quota: a double amount, a separate unit
     * string and its own enabled flag. The three are copied independently and nothing here checks
     * that they agree.
     */
    private double userQuota;
    private String userQuotaMetric;
    private boolean userQuotaEnabled = false;
    private String sharenfs;
    private String sharesmb;

    /**
     * NFS and SMB network ACLs live in separate lists, each rebuilt on its own by copyContents.
     */
    private List<IntellicareDataObject<NetworkACL>> nfsNetworkACLList = new ArrayList<IntellicareDataObject<NetworkACL>>();
    private List<IntellicareDataObject<NetworkACL>> smbNetworkACLList = new ArrayList<IntellicareDataObject<NetworkACL>>();

    private boolean overrideSharenfs;
    private boolean overrideSharesmb;
    private boolean krbStatus;
    private String cifsDisplayName;
    private boolean guestStatus;
    private String aclInherit;
    private boolean overrideAclInherit;
    private String recordSize;
    private boolean overrideRecordSize;
    private String atime;
    private String nbmand;
    private List<IntellicareDataObject<UserACL>> aclList = new ArrayList<IntellicareDataObject<UserACL>>();

    public double getUserQuota() {
        return userQuota;
    }

    public void setUserQuota(double userQuota) {
        this.userQuota = userQuota;
    }

    public String getUserQuotaMetric() {
        return userQuotaMetric;
    }

    public void setUserQuotaMetric(String userQuotaMetric) {
        this.userQuotaMetric = userQuotaMetric;
    }

    public boolean isUserQuotaEnabled() {
        return userQuotaEnabled;
    }

    public void setUserQuotaEnabled(boolean userQuotaEnabled) {
        this.userQuotaEnabled = userQuotaEnabled;
    }

    public boolean isWorkgroupMode() {
        return workgroupMode;
    }

    public void setWorkgroupMode(final boolean workgroupMode) {
        this.workgroupMode = workgroupMode;
    }

    public String getAutohomeEnabled() {
        return autohomeEnabled;
    }

    public void setAutohomeEnabled(final String autohomeEnabled) {
        this.autohomeEnabled = autohomeEnabled;

    }

    public boolean isOverrideMountPoint() {
        return overrideMountPoint;
    }

    public void setOverrideMountPoint(final boolean overrideMountPoint) {
        this.overrideMountPoint = overrideMountPoint;
    }

    public double getQuota() {
        return quota;
    }

    public void setQuota(final double quota) {
        this.quota = quota;
    }

    public String getQuotaMetric() {
        return quotaMetric;
    }

    public void setQuotaMetric(final String quotaMetric) {
        this.quotaMetric = quotaMetric;
    }

    public boolean isQuotaEnabled() {
        return quotaEnabled;
    }

    public void setQuotaEnabled(final boolean quotaEnabled) {
        this.quotaEnabled = quotaEnabled;

    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(final boolean edit) {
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

    public boolean isOverrideSharenfs() {
        return overrideSharenfs;
    }

    public void setOverrideSharenfs(boolean overrideSharenfs) {
        this.overrideSharenfs = overrideSharenfs;
    }

    public boolean isOverrideSharesmb() {
        return overrideSharesmb;
    }

    public void setOverrideSharesmb(boolean overrideSharesmb) {
        this.overrideSharesmb = overrideSharesmb;
    }

    public String getAclInherit() {
        return aclInherit;
    }

    public void setAclInherit(String aclInherit) {
        this.aclInherit = aclInherit;
    }

    public boolean isOverrideAclInherit() {
        return overrideAclInherit;
    }

    public void setOverrideAclInherit(boolean overrideAclInherit) {
        this.overrideAclInherit = overrideAclInherit;
    }

    public String getRecordSize() {
        return recordSize;
    }

    public void setRecordSize(String recordSize) {
        this.recordSize = recordSize;
    }

    public boolean isOverrideRecordSize() {
        return overrideRecordSize;
    }

    public void setOverrideRecordSize(boolean overrideRecordSize) {
        this.overrideRecordSize = overrideRecordSize;
    }

    public String getAtime() {
        return atime;
    }

    public void setAtime(String atime) {
        this.atime = atime;
    }

    public String getNbmand() {
        return nbmand;
    }

    public void setNbmand(String nbmand) {
        this.nbmand = nbmand;
    }

    public String getCifsDisplayName() {
        return cifsDisplayName;
    }

    public void setCifsDisplayName(String cifsDisplayName) {
        this.cifsDisplayName = cifsDisplayName;
    }

    public boolean isGuestStatus() {
        return guestStatus;
    }

    public void setGuestStatus(boolean guestStatus) {
        this.guestStatus = guestStatus;
    }

    public boolean isKrbStatus() {
        return krbStatus;
    }

    public void setKrbStatus(boolean krbStatus) {
        this.krbStatus = krbStatus;
    }

    public List<IntellicareDataObject<AutohomeACL>> getAutohomeAclList() {
        return autohomeAclList;
    }

    /**
     * Takes an ArrayList although the field is a List, and keeps the reference given, so later
     * changes by the caller show through. Passing null makes getAutohomeAclList return null.
     */
    public void setAutohomeAclList(
            ArrayList<IntellicareDataObject<AutohomeACL>> autohomeAclList) {
        this.autohomeAclList = autohomeAclList;
    }

    public List<IntellicareDataObject<NetworkACL>> getNfsNetworkACLList() {
        return nfsNetworkACLList;
    }

    public void setNfsNetworkACLList(ArrayList<IntellicareDataObject<NetworkACL>> nfsNetworkACLList) {
        this.nfsNetworkACLList = nfsNetworkACLList;
    }

    public List<IntellicareDataObject<NetworkACL>> getSmbNetworkACLList() {
        return smbNetworkACLList;
    }

    public void setSmbNetworkACLList(ArrayList<IntellicareDataObject<NetworkACL>> smbNetworkACLList) {
        this.smbNetworkACLList = smbNetworkACLList;
    }

    public List<IntellicareDataObject<UserACL>> getAclList() {
        return aclList;
    }

    public void setAclList(ArrayList<IntellicareDataObject<UserACL>> aclList) {
        this.aclList = aclList;
    }

    /**
     * Overwrites every field declared here from obj, so obj must not be null. Scalars take
     * whatever the Share getters return, and each of the four ACL lists is replaced by the result
     * of cloneDataList, not merged with the old contents.
     */
    @Override
    public void copyContents(Share obj) {
        overrideMountPoint = obj.isOverrideMountPoint();
        quota = obj.getQuota();
        quotaMetric = obj.getQuotaMetric();
        quotaEnabled = obj.isQuotaEnabled();
        edit = obj.isEdit();

        autohomeEnabled = obj.getAutohomeEnabled();
        // A fresh ConversionHelper is made for each list; the class argument names the IC_ type
        // the AutohomeACL entries are converted to.
        autohomeAclList = new ConversionHelper<>().cloneDataList(obj.getAutohomeAclList(), IC_AutohomeACL.class);

        workgroupMode = obj.isWorkgroupMode();
        userQuota = obj.getUserQuota();
        userQuotaMetric = obj.getUserQuotaMetric();
        userQuotaEnabled = obj.isUserQuotaEnabled();
        sharenfs = obj.getSharenfs();
        sharesmb = obj.getSharesmb();
        // Both network lists convert to IC_NetworkACL, yet they come from separate Share lists and
        // stay separate here.
        nfsNetworkACLList = new ConversionHelper<>().cloneDataList(obj.getNfsNetworkACLList(), IC_NetworkACL.class);
        smbNetworkACLList = new ConversionHelper<>().cloneDataList(obj.getSmbNetworkACLList(), IC_NetworkACL.class);
        overrideSharenfs = obj.isOverrideSharenfs();
        overrideSharesmb = obj.isOverrideSharesmb();
        krbStatus = obj.isKrbStatus();
        cifsDisplayName = obj.getCifsDisplayName();
        guestStatus = obj.isGuestStatus();
        aclInherit = obj.getAclInherit();
        overrideAclInherit = obj.isOverrideAclInherit();
        recordSize = obj.getRecordSize();
        overrideRecordSize = obj.isOverrideRecordSize();
        atime = obj.getAtime();
        nbmand = obj.getNbmand();

        // User ACLs convert to IC_UserACL, the last of the four list conversions.
        aclList = new ConversionHelper<>().cloneDataList(obj.getAclList(), IC_UserACL.class);

        // Runs after all share-level fields, passing the same Share so the IC_SubProject part is
        // filled from it.
        setParentProps(obj);
    }
}
