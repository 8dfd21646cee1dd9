/*
 * Copies the five string settings of an AutohomeACL entry into a standalone object through
 * copyContents, then exposes them through plain getters and setters.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.AutohomeACL;

public class IC_AutohomeACL implements IntellicareDataObject<AutohomeACL>{
	private String aclType;
	private String aclUser;
	private String aclGroup;
	private String domainOrWorkgroup;
	private String aclMode;
	
	/**
	 * Leaves every field null until copyContents or the setters fill it.
	 */
	public IC_AutohomeACL() {
	}
	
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


	/**
	 * Assigns each of the five strings straight from the source getters with no checks, so nulls
	 * pass through as nulls; a null argument throws NullPointerException.
	 */
	@Override
	public void copyContents(AutohomeACL autohomeACL) {
		this.aclType=autohomeACL.getAclType();
		this.aclUser=autohomeACL.getAclUser();
		this.aclGroup=autohomeACL.getAclGroup();
		this.domainOrWorkgroup=autohomeACL.getDomainOrWorkgroup();
		this.aclMode=autohomeACL.getAclMode();
	}
}
