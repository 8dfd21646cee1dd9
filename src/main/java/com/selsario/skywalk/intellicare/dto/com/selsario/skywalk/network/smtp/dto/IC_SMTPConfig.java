/*
 * Holds a flat copy of an SMTP configuration: copyContents pulls each setting from an SMTPConfig
 * through its getters into matching fields, and the getters and setters expose them afterward. No
 * field here depends on another, so calls can come in any order; only securityType starts with a
 * non-default value.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.network.smtp.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.network.smtp.dto.SMTPConfig;

public class IC_SMTPConfig implements IntellicareDataObject<SMTPConfig>{

	private String emailHost;
	private int port;
	private String username;
	private boolean useAuth;
	private boolean enabled;
	private String defaultFromAddress;
	private String customerName;
	private String systemAdminAddress;
	
	private boolean emailSelsario;
	/**
	 * Starts as NONE so a fresh object reports no transport security; copyContents replaces it
	 * with whatever the source returns, including null if the source holds null.
	 */
	private SMTPConfig.SecurityType securityType=SMTPConfig.SecurityType.NONE;
	
	

	
	public String getCustomerName() {
		return customerName;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public String getSystemAdminAddress() {
		return systemAdminAddress;
	}

	public void setSystemAdminAddress(String systemAdminAddress) {
		this.systemAdminAddress = systemAdminAddress;
	}

	public boolean isEmailSelsario() {
		return emailSelsario;
	}

	public void setEmailSelsario(boolean emailSelsario) {
		this.emailSelsario = emailSelsario;
	}

	public String getDefaultFromAddress() {
		return defaultFromAddress;
	}

	public void setDefaultFromAddress(String defaultFromAddress) {
		this.defaultFromAddress = defaultFromAddress;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getEmailHost() {
		return emailHost;
	}

	public void setEmailHost(String emailHost) {
		this.emailHost = emailHost;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public boolean isUseAuth() {
		return useAuth;
	}

	public void setUseAuth(boolean useAuth) {
		this.useAuth = useAuth;
	}

	public SMTPConfig.SecurityType getSecurityType(){
		return this.securityType;
	}
	
	public void setSecurityType(SMTPConfig.SecurityType securityType) {
		this.securityType = securityType;
	}

	/**
	 * Overwrites ten fields from the given config in one pass and keeps no reference to the config
	 * itself; a null argument throws NullPointerException at the first getter call. Values set
	 * earlier through setters are replaced, not merged.
	 */
	@Override
	public void copyContents(SMTPConfig smtpConfig) {
		this.emailHost=smtpConfig.getEmailHost();
		this.port=smtpConfig.getPort();
		this.username=smtpConfig.getUsername();
		this.useAuth=smtpConfig.isUseAuth();
		this.securityType=smtpConfig.getSecurityType();
		this.enabled=smtpConfig.isEnabled();
		this.defaultFromAddress=smtpConfig.getDefaultFromAddress();
		this.customerName=smtpConfig.getCustomerName();
		this.systemAdminAddress=smtpConfig.getSystemAdminAddress();
		this.emailSelsario=smtpConfig.isEmailSelsario();
	}

}
