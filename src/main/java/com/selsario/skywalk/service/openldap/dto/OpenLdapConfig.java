/*
 * Serializable bean carrying LDAP connection settings: the server, a secured flag, bind and search
 * entries, a bind password and a configured flag; it is the parameter type of
 * IOpenLdapConfigService.setUpOpenLdap.
 */
package com.selsario.skywalk.service.openldap.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class OpenLdapConfig extends BaseDomain {
    private static final long serialVersionUID = 1L;
    // Open ldap settings
    private String server;        
    /**
     * A plain flag that defaults to false when not set.
     */
    private boolean secured;
    private String bindSearch;        
    private String bindEntry;
    /**
     * Stored as given and returned by its getter without any change.
     */
    private String bindPassword;
    private String userSearch;
    private String groupSearch;
    
    /**
     * Defaults to false; nothing in this class sets it except the setter.
     */
    private boolean configured;

    public String getServer() {
        return server;
    }

    /**
     * The parameter is named serverIp, but any string is stored as the server value unchanged.
     */
    public void setServer(String serverIp) {
        this.server = serverIp;
    }

    public boolean isSecured() {
        return secured;
    }

    public void setSecured(boolean secured) {
        this.secured = secured;
    }

    public String getBindSearch() {
        return bindSearch;
    }

    public void setBindSearch(String bindSearch) {
        this.bindSearch = bindSearch;
    }

    public String getBindEntry() {
        return bindEntry;
    }

    public void setBindEntry(String bindEntry) {
        this.bindEntry = bindEntry;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    public String getUserSearch() {
        return userSearch;
    }

    public void setUserSearch(String userSearch) {
        this.userSearch = userSearch;
    }

    public String getGroupSearch() {
        return groupSearch;
    }

    public void setGroupSearch(String groupSearch) {
        this.groupSearch = groupSearch;
    }

    public boolean isConfigured() {
        return configured;
    }

    public void setConfigured(boolean configured) {
        this.configured = configured;
    }

    /**
     * Static accessor that returns the serialization version constant, 1.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
