/*
 * Holds one autohome ACL entry: its type, a user or group, the domain or workgroup, and the mode,
 * all as unchecked strings. Compared with the UserACL fields set by the DAO mapper, it adds
 * domainOrWorkgroup. It has no numeric value, inheritance flag or sub-share option.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class AutohomeACL extends BaseDomain {

	private static final long serialVersionUID = 1L;
	
	private String aclType;
	private String aclUser;
	private String aclGroup;
	private String domainOrWorkgroup;
	private String aclMode;

	public String getAclType() {
		return aclType;
	}

	public void setAclType(String aclType) {
		this.aclType = aclType;
	}

	public String getAclUser() {
		return aclUser;
	}

	public void setAclUser(String aclUser) {
		this.aclUser = aclUser;
	}

	public String getAclGroup() {
		return aclGroup;
	}

	public void setAclGroup(String aclGroup) {
		this.aclGroup = aclGroup;
	}

	public String getDomainOrWorkgroup() {
		return domainOrWorkgroup;
	}

	public void setDomainOrWorkgroup(String domainOrWorkgroup) {
		this.domainOrWorkgroup = domainOrWorkgroup;
	}

	public String getAclMode() {
		return aclMode;
	}

	public void setAclMode(String aclMode) {
		this.aclMode = aclMode;
	}
}
