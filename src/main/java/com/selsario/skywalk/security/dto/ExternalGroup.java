package com.selsario.skywalk.security.dto;

import java.io.Serializable;

/**
 * A directory group of a user, with the name of the role its group account (group@domain) has, if any.
 */
public class ExternalGroup implements Serializable {

	private static final long serialVersionUID = 1L;

	private String group;
	private String role;

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

}
