/*
 * Holds the settings for joining an Active Directory domain or a workgroup, as a bean whose
 * private fields are read and written through plain getters and setters. Several fields start with
 * defaults. A fresh instance reports workgroup join mode, LM auth level 5, server type 2008,
 * signing off, and status texts saying nothing is configured. The only derived value is the KDC
 * server list, which is rebuilt on each call from the comma-separated kdcServer string.
 */
package com.selsario.skywalk.service.activeDirectory.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.util.StringUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pojo representing Active Directory details.
 *
 */
public class ActiveDirectory extends BaseDomain {

    private static final long serialVersionUID = 1L;

    private String domainName;

    private String adminName;

    private String adminPassword;

    /**
     * Holds one or more KDC hosts as a single comma-separated string, which getKDCServerList
     * splits into a list; getKdcServer returns it unsplit.
     */
    private String kdcServer;

    private String kdcPasswdServer;

    private int lmAuthLevel = 5; //default LM auth mode

    /**
     * Starts as WORKGROUP, so an instance describes workgroup membership until setJoinMode
     * replaces it.
     */
    private String joinMode = "WORKGROUP";

    private String workgroup;

    private String windowsServerType = "2008";

    private boolean signingEnabled = false;

    private boolean signingRequired = false;

    private String ahStatus = "Not configured."; // default value

    /**
     * Readable status text for the whole configuration, separate from the boolean
     * activeDirectoryConfig flag; the two are set independently and nothing here keeps them in
     * step.
     */
    private String activeDirectoryConfigStatus = "Not part of a workgroup or domain.";

    /** Indicates whether active directory has been configured or not. */
    private boolean activeDirectoryConfig = false;

    /**
     *  Indicates whether ldap-ad mapping is enabled.
     */
    private boolean idmuEnabled = false;

    /**
     * Posixname mapping organizational unit object under which group objects are created.
     */
    private String ou;

    /* -- Getters and Setters -- */
    public String getActiveDirectoryConfigStatus() {
        return activeDirectoryConfigStatus;
    }

    public void setActiveDirectoryConfigStatus(String activeDirectoryConfigStatus) {
        this.activeDirectoryConfigStatus = activeDirectoryConfigStatus;
    }

    public String getAhStatus() {
        return ahStatus;
    }

    public void setAhStatus(String ahStatus) {
        this.ahStatus = ahStatus;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getAdminName() {
        return adminName;
    }

    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        this.adminPassword = adminPassword;
    }

    public String getKdcServer() {
        return kdcServer;
    }

    /**
     * Builds a new list on every call, so later edits to kdcServer are never reflected in a list
     * already returned.
     */
    public List<String> getKDCServerList() {
        // Whatever StringUtil.isEmpty treats as empty yields an immutable empty list, so callers
        // can iterate without a null check.
        if (StringUtil.isEmpty(this.kdcServer)) {
            return Collections.emptyList();
        }

        // Splits on bare commas with no trimming, and String.split drops trailing empty entries,
        // so "kdc1, kdc2," gives ["kdc1", " kdc2"]. Arrays.asList returns a fixed-size list, so
        // adding or removing entries throws UnsupportedOperationException.
        return  Arrays.asList(this.kdcServer.split(","));
    }

    public void setKdcServer(String kdcServer) {
        this.kdcServer = kdcServer;
    }

    public String getKdcPasswdServer() {
        return kdcPasswdServer;
    }

    public void setKdcPasswdServer(String kdcPasswdServer) {
        this.kdcPasswdServer = kdcPasswdServer;
    }

    public int getLmAuthLevel() {
        return lmAuthLevel;
    }

    public void setLmAuthLevel(int lmAuthLevel) {
        this.lmAuthLevel = lmAuthLevel;
    }

    public String getJoinMode() {
        return joinMode;
    }

    public void setJoinMode(String joinMode) {
        this.joinMode = joinMode;
    }

    public String getWorkgroup() {
        return workgroup;
    }

    public void setWorkgroup(String workgroup) {
        this.workgroup = workgroup;
    }

    public String getWindowsServerType() {
        return windowsServerType;
    }

    public void setWindowsServerType(String windowsServerType) {
        this.windowsServerType = windowsServerType;
    }

    public boolean isSigningEnabled() {
        return signingEnabled;
    }

    public void setSigningEnabled(boolean signingEnabled) {
        this.signingEnabled = signingEnabled;
    }

    public boolean isSigningRequired() {
        return signingRequired;
    }

    public void setSigningRequired(boolean signingRequired) {
        this.signingRequired = signingRequired;
    }

    public boolean isActiveDirectoryConfig() {
        return activeDirectoryConfig;
    }

    public void setActiveDirectoryConfig(boolean activeDirectoryConfig) {
        this.activeDirectoryConfig = activeDirectoryConfig;
    }

    public boolean isIdmuEnabled() {
        return idmuEnabled;
    }

    public void setIdmuEnabled(boolean idmuEnabled) {
        this.idmuEnabled = idmuEnabled;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }
}
