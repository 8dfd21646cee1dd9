package com.selsario.skywalk.security.dto;

import com.selsario.skywalk.common.dto.BaseDomain;
import com.selsario.skywalk.common.dto.Module;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * One row of role, with the authorities the role grants. The dirty flags, set by the client, tell which parts a save writes.
 */
public class Role extends BaseDomain {

	private static final long serialVersionUID = 1L;

	private String name;
	private String description;
	private List<Authority> authorities;
	private boolean propertyDirty;
	private boolean authorityDirty;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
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

	public boolean isAuthorityDirty() {
		return authorityDirty;
	}

	public void setAuthorityDirty(boolean authorityDirty) {
		this.authorityDirty = authorityDirty;
	}

	/**
	 * Roles are administration objects: "admin/role/" followed by the name.
	 */
	@JsonIgnore
	@Override
	public String getSecureId() {
		return Module.ADMIN + Module.DIVIDER + Module.ROLE + Module.DIVIDER + name;
	}
}
