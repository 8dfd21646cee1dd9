/*
 * Carries Active Directory settings as a bean in four groups: credentials, join options,
 * configuration status and IDMU. Fields start from the defaults declared below, and copyContents
 * then overwrites all fifteen of them from an ActiveDirectory. A filled instance therefore keeps
 * none of those defaults unless the source returns the same values. Getters and setters read and
 * write single fields with no checks.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.service.activeDirectory.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.service.activeDirectory.dto.ActiveDirectory;

public class IC_ActiveDirectory implements IntellicareDataObject<ActiveDirectory>
{
	// ActiveDirectory credential.
    private String domainName;
	private String adminName;
	private String kdcServer;
	private String kdcPasswdServer;

	// ActiveDirectory Options.
	private int lmAuthLevel = 5;
	/**
	 * joinMode defaults to "WORKGROUP" while workgroup stays null until it is set or copied, so an
	 * unfilled instance has a join mode but no group name.
	 */
	private String joinMode = "WORKGROUP";
    private String workgroup;
    /**
     * The server type is held as a string, defaulting to "2008", not as a number.
     */
    private String windowsServerType = "2008";
    /**
     * Both signing flags start false; they are separate fields and nothing here ties
     * signingRequired to signingEnabled.
     */
    private boolean signingEnabled = false;
    private boolean signingRequired = false;

    // ActiveDirectory Status.
    private String ahStatus = "Not configured.";
    /**
     * These status defaults go with activeDirectoryConfig being false. The class does not keep the
     * three status fields in step, so setting one leaves the others as they were.
     */
    private String activeDirectoryConfigStatus = "Not part of a workgroup or domain.";
    private boolean activeDirectoryConfig = false;

    // IDMU.
	private boolean idmuEnabled;
	private String ou;
	
	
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
	public String getKdcServer() {
		return kdcServer;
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
	public String getAhStatus() {
		return ahStatus;
	}
	public void setAhStatus(String ahStatus) {
		this.ahStatus = ahStatus;
	}
	public String getActiveDirectoryConfigStatus() {
		return activeDirectoryConfigStatus;
	}
	public void setActiveDirectoryConfigStatus(String activeDirectoryConfigStatus) {
		this.activeDirectoryConfigStatus = activeDirectoryConfigStatus;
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
	/**
	 * Copies the fifteen fields in the same four groups as the declarations. A null obj throws
	 * NullPointerException at the first assignment, leaving every field unchanged.
	 */
	@Override
    public void copyContents(ActiveDirectory obj)
	{
		this.domainName = obj.getDomainName();			// ActiveDirectory credential.
		this.adminName = obj.getAdminName();
		this.kdcServer = obj.getKdcServer();
		this.kdcPasswdServer  = obj.getKdcPasswdServer();
		
		// lmAuthLevel is an int, so any value the source returns, including 0, replaces the
		// default 5 directly.
		this.lmAuthLevel = obj.getLmAuthLevel();		// ActiveDirectory options.
		this.joinMode = obj.getJoinMode();
		this.workgroup = obj.getWorkgroup();
		this.windowsServerType = obj.getWindowsServerType();
		this.signingEnabled = obj.isSigningEnabled();
		this.signingRequired = obj.isSigningRequired();
		
		this.ahStatus = obj.getAhStatus();				// ActiveDirectory status.
		this.activeDirectoryConfigStatus = obj.getActiveDirectoryConfigStatus();
		this.activeDirectoryConfig = obj.isActiveDirectoryConfig();
		
		this.idmuEnabled = obj.isIdmuEnabled();			// IDMU.
		this.ou = obj.getOu();
	}
}
