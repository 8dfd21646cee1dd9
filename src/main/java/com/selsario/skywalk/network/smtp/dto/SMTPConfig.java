/*
 * Carries one mail server setup between the storage layer, SMTPConfigService and the UI; the
 * service rewrites several fields on save and on read, so the same field can hold different kinds
 * of value depending on which call produced the object.
 */
package com.selsario.skywalk.network.smtp.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

/**
 * The mail server settings (the single row of email_server_config): server, port, credentials
 * (the password is stored encrypted), connection security, sender and system admin addresses.
 */
public class SMTPConfig extends BaseDomain {
    private static final long serialVersionUID = 1L;

    /**
     * Connection security, stored by name in security_type: none, STARTTLS or SSL.
     */
    public enum SecurityType {
        NONE, TLS, SSL
    }

    private String emailHost;
    /**
     * An int, so 0 until set; saveSMTPConfig resets it to 25 whenever the config is saved
     * disabled.
     */
    private int port;
    private String username;
    /**
     * Holds ciphertext as loaded by the DAO, plaintext after getSMTPConfig decrypts it when
     * useAuth is true, and the sixteen-asterisk mask after getSMTPConfigUI.
     */
    private String password;
    private boolean useAuth;
    /**
     * Starts as NONE, so a new object that never sets it is saved with no connection security.
     */
    private SecurityType securityType = SecurityType.NONE;
    private boolean enabled;
    /**
     * A comma-separated list; saveSMTPConfig rejects entries on the no-email list, then trims and
     * removes blanks and duplicates before storing it.
     */
    private String systemAdminAddress;
    /**
     * When true, getDefaultEmailDisplay adds DiskService.CS_EMAIL to the listed addresses.
     */
    private boolean emailSelsario;
    private String customerName;
    private String defaultFromAddress;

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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    public void setUseAuth(boolean useAuth) {
        this.useAuth = useAuth;
    }

    public SecurityType getSecurityType() {
        return securityType;
    }

    public void setSecurityType(SecurityType securityType) {
        this.securityType = securityType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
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

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getDefaultFromAddress() {
        return defaultFromAddress;
    }

    public void setDefaultFromAddress(String defaultFromAddress) {
        this.defaultFromAddress = defaultFromAddress;
    }
}
