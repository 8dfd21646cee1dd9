/*
 * Holds a flat copy of one access-control entry taken from a UserACL, with the user and group kept
 * both as strings and as numeric ids, and the permission value kept both as an int and as a
 * display string. Callers fill it either through the setters or in one step through copyContents,
 * which reads every field from the source object.
 */
package com.selsario.skywalk.intellicare.dto.com.selsario.skywalk.project.dto;

import com.selsario.skywalk.intellicare.dto.IntellicareDataObject;
import com.selsario.skywalk.project.dto.UserACL;

public class IC_UserACL implements IntellicareDataObject<UserACL> {

	private String aclType;
	private String aclUser;
	private String aclGroup;
	private String aclValDisplay;
	/**
	 * Numeric form of the permission value; aclValDisplay holds its text form, and copyContents
	 * reads each from its own getter, so neither is derived from the other here.
	 */
	private int aclVal;
	private String aclMode;
	private String aclInheritanceFlag;	
	private int userId;
	private int groupId;	
	

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public String getAclInheritanceFlag() {
		return aclInheritanceFlag;
	}

	public void setAclInheritanceFlag(String aclInheritanceFlag) {
		this.aclInheritanceFlag = aclInheritanceFlag;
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

	public String getAclValDisplay() {
		return aclValDisplay;
	}

	public void setAclValDisplay(String aclValDisplay) {
		this.aclValDisplay = aclValDisplay;
	}

	public int getAclVal() {
		return aclVal;
	}

	public void setAclVal(int aclVal) {
		this.aclVal = aclVal;
	}

	public String getAclMode() {
		return aclMode;
	}

	public void setAclMode(String aclMode) {
		this.aclMode = aclMode;
	}
	
	@Override
	public void copyContents(UserACL obj) {
		// Each of the nine fields is assigned from the matching getter on the source, so a later
		// change to the UserACL's fields does not reach this copy.
		this.aclType=obj.getAclType();
		this.aclUser = obj.getAclUser();
		this.aclGroup = obj.getAclGroup();
		this.aclValDisplay = obj.getAclValDisplay();
		this.aclVal = obj.getAclVal();
		this.aclMode = obj.getAclMode();
		this.aclInheritanceFlag = obj.getAclInheritanceFlag();
		this.userId = obj.getUserId();
		this.groupId = obj.getGroupId();	
	}	

}
