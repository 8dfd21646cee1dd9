package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.sql.Timestamp;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One row of useraccount (a local user, a peer machine, or a directory group admitted as group@domain), with its roles and own authorities. The dirty flags, set by the client or the services, tell which parts a save writes; a stored password is the digest of the password encryptor.
 */
public class UserAccount extends BaseDomain {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as the ordinal in user_type: append new constants at the end only.
	 */
	public enum Type {
		USER_DB, MACHINE, EXTERNAL_GROUP
	}

	private String username;
	private String password;
	private boolean enabled;
	private String description;
	private Type type = Type.USER_DB;
	private Timestamp lastLogin;
	private boolean using2FA;
	private String secret;
	private List<Role> roles;
	private List<Authority> authorities;
	private boolean propertyDirty;
	private boolean roleDirty;
	private boolean authorityDirty;

	public UserAccount() {}

	public UserAccount(String username) {
		this.username = username;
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

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public Timestamp getLastLogin() {
		return lastLogin;
	}

	public void setLastLogin(Timestamp lastLogin) {
		this.lastLogin = lastLogin;
	}

	public boolean getIsUsing2FA() {
		return using2FA;
	}

	@JsonProperty("isUsing2FA")
	public void setUsing2FA(boolean using2FA) {
		this.using2FA = using2FA;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	public List<Authority> getAuthorities() {
		return authorities;
	}

	public void setAuthorities(List<Authority> authorities) {
		this.authorities = authorities;
	}

	public boolean isPropertyDirty() {
		return propertyDirty;
	}

	public void setPropertyDirty(boolean propertyDirty) {
		this.propertyDirty = propertyDirty;
	}

	public boolean isRoleDirty() {
		return roleDirty;
	}

	public void setRoleDirty(boolean roleDirty) {
		this.roleDirty = roleDirty;
	}

	public boolean isAuthorityDirty() {
		return authorityDirty;
	}

	public void setAuthorityDirty(boolean authorityDirty) {
		this.authorityDirty = authorityDirty;
	}

	/**
	 * Accounts are administration objects: "admin/" followed by the name.
	 */
	@JsonIgnore
	@Override
	public String getSecureId() {
		return Module.ADMIN + Module.DIVIDER + username;
	}
}
