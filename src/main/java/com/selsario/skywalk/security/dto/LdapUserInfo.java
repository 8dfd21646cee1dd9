package com.selsario.skywalk.security.dto;

import java.io.Serializable;
import java.util.List;

/**
 * A directory user found by a bind: its name, DN, groups, and whether the password was accepted.
 */
public class LdapUserInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String dn;
	private List<String> groups;
	private boolean authenticated;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public List<String> getGroups() {
		return groups;
	}

	public void setGroups(List<String> groups) {
		this.groups = groups;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

}
