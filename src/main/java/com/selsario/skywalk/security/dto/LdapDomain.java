/*
 * Holds the settings of one LDAP or Active Directory domain as a bean of plain fields with getters
 * and setters. It adds no checks or defaults beyond Java's own: strings start null, flags false
 * and groupMembershipType zero. The only derived value is getUrls, which splits the stored
 * comma-joined server list into separate URLs each time it is called. getUrls is marked
 * JsonIgnore, so the split array is not written into the JSON form beside ldapServerUrl.
 */
package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One row of ldap_domain: an LDAP or Active Directory domain the users may log in from. ldapServerUrl holds the server URLs joined by commas.
 */
public class LdapDomain extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String domain;
	private String netbios;
	private String adminUsername;
	private String adminPassword;
	private String rootDn;
	/**
	 * Only written and read through its own accessors; getUrls returns the stored list whatever
	 * this flag holds.
	 */
	private boolean autoDiscoverUrl;
	/**
	 * Several servers share this one string, separated by commas; callers that need them one by
	 * one should go through getUrls rather than parse it again.
	 */
	private String ldapServerUrl;
	private String userSearchFilter;
	private String userSearchBase;
	private String groupSearchFilter;
	private String groupSearchBase;
	private int groupMembershipType;
	private String groupMembershipAttribute;
	private String groupMembershipFilter;
	private boolean tlsRequired;
	private String schema;
	private boolean enabled;

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getNetbios() {
		return netbios;
	}

	public void setNetbios(String netbios) {
		this.netbios = netbios;
	}

	public String getAdminUsername() {
		return adminUsername;
	}

	public void setAdminUsername(String adminUsername) {
		this.adminUsername = adminUsername;
	}

	public String getAdminPassword() {
		return adminPassword;
	}

	public void setAdminPassword(String adminPassword) {
		this.adminPassword = adminPassword;
	}

	public String getRootDn() {
		return rootDn;
	}

	public void setRootDn(String rootDn) {
		this.rootDn = rootDn;
	}

	public boolean isAutoDiscoverUrl() {
		return autoDiscoverUrl;
	}

	public void setAutoDiscoverUrl(boolean autoDiscoverUrl) {
		this.autoDiscoverUrl = autoDiscoverUrl;
	}

	public String getLdapServerUrl() {
		return ldapServerUrl;
	}

	public void setLdapServerUrl(String ldapServerUrl) {
		this.ldapServerUrl = ldapServerUrl;
	}

	public String getUserSearchFilter() {
		return userSearchFilter;
	}

	public void setUserSearchFilter(String userSearchFilter) {
		this.userSearchFilter = userSearchFilter;
	}

	public String getUserSearchBase() {
		return userSearchBase;
	}

	public void setUserSearchBase(String userSearchBase) {
		this.userSearchBase = userSearchBase;
	}

	public String getGroupSearchFilter() {
		return groupSearchFilter;
	}

	public void setGroupSearchFilter(String groupSearchFilter) {
		this.groupSearchFilter = groupSearchFilter;
	}

	public String getGroupSearchBase() {
		return groupSearchBase;
	}

	public void setGroupSearchBase(String groupSearchBase) {
		this.groupSearchBase = groupSearchBase;
	}

	public int getGroupMembershipType() {
		return groupMembershipType;
	}

	public void setGroupMembershipType(int groupMembershipType) {
		this.groupMembershipType = groupMembershipType;
	}

	public String getGroupMembershipAttribute() {
		return groupMembershipAttribute;
	}

	public void setGroupMembershipAttribute(String groupMembershipAttribute) {
		this.groupMembershipAttribute = groupMembershipAttribute;
	}

	public String getGroupMembershipFilter() {
		return groupMembershipFilter;
	}

	public void setGroupMembershipFilter(String groupMembershipFilter) {
		this.groupMembershipFilter = groupMembershipFilter;
	}

	public boolean isTlsRequired() {
		return tlsRequired;
	}

	public void setTlsRequired(boolean tlsRequired) {
		this.tlsRequired = tlsRequired;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * The server URLs, in the order they are tried.
	 */
	@JsonIgnore
	public String[] getUrls() {
		return ldapServerUrl == null ? new String[0] : ldapServerUrl.split(",");
	}
}
