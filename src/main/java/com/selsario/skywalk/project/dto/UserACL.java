/*
 * Holds one access-control entry for a user or group and defines when two entries count as the
 * same. equals compares value, mode, type and inheritance flag, then the user or group name picked
 * by the type, falling back to the numeric id when that name is empty; the two-argument form can
 * drop the inheritance flag. hashCode multiplies hashes of the same fields, so entries equal under
 * equals(Object) get equal hashes.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class UserACL extends BaseDomain {
	private static final long serialVersionUID = 1L;

	/**
	 * Text fields start empty rather than null, which matters because equals returns false when
	 * this side's mode, type or inheritance flag is null.
	 */
	private String aclType = "";
	private String aclUser = "";
	private String aclGroup = "";
	private String aclValDisplay = "";
	private int aclVal;
	private String aclMode = "";
	private String aclInheritanceFlag = "";
	private boolean includeSubShares = false;
	private int userId;
	private int groupId;
	
	
	public boolean isIncludeSubShares() {
		return includeSubShares;
	}
	public void setIncludeSubShares(boolean includeSubShares) {
		this.includeSubShares = includeSubShares;
	}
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
	public int hashCode() {
		// Starts from 7 times aclVal and multiplies in each non-null part, so an aclVal of 0 makes
		// the hash 0 whatever else is set, and any part hashing to 0 does the same; an empty
		// string hashes to 0, so a default entry hashes to 0.
		int hashCode = 7 * this.aclVal;
		if (this.aclMode != null) {
			hashCode *= this.aclMode.hashCode();
		}
		if (this.aclInheritanceFlag != null) {
			hashCode *= this.aclInheritanceFlag.hashCode();
		}
		if (this.aclType != null) {
			hashCode *= this.aclType.hashCode();
			// Only the name that matches the type joins the hash, and ids never do; this stays
			// consistent because equal entries have equal names.
			if ("User".equals(this.aclType)) {
				if (this.aclUser != null) {
					hashCode *= this.aclUser.hashCode();
				}
			} else if ("Group".equals(this.aclType)) {
				if (this.aclGroup != null) {
					hashCode *= this.aclGroup.hashCode();
				}
			}
		}
		
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		return equals(obj, false);
	}
	/**
	 * With isFile true the inheritance flag is skipped, so two entries that differ only there
	 * still match.
	 */
	public boolean equals(Object obj, boolean isFile) {
		
		if (obj == null || !(obj instanceof UserACL)) {
			return false;
		}
		
		if (this == obj) {
			return true;
		}
		final UserACL that = (UserACL) obj;
		// A null mode, inheritance flag or type on this side gives false even when the other side
		// holds null too; only the identity check above makes such an entry equal to itself.
		if ((this.aclVal != that.aclVal) 
			|| (this.aclMode == null || !this.aclMode.equals(that.aclMode))
			|| (!isFile && (this.aclInheritanceFlag == null || !this.aclInheritanceFlag.equals(that.aclInheritanceFlag)))
			|| (this.aclType == null || !this.aclType.equals(that.aclType))) {
			return false;
		}
		if ("User".equals(this.aclType)) {
			if (this.aclUser == null || !this.aclUser.equals(that.aclUser)) {
				return false;
			}
			// An empty user name matches any other empty name, so the numeric userId decides
			// instead; for a type other than User or Group, neither names nor ids are compared.
			if (this.aclUser.isEmpty()) {
				if (this.userId != that.userId) {
					return false;
				}
			}
		} else if ("Group".equals(this.aclType)) { 
			if (this.aclGroup == null || !this.aclGroup.equals(that.aclGroup)) {
				return false;
			}
			if (this.aclGroup.isEmpty()) {
				if (this.groupId != that.groupId) {
					return false;
				}
			}
		}
		
		return true;
	}
	
	@Override
	public String toString() {
		// Lists every field except userId, groupId and aclValDisplay.
		StringBuilder sb = new StringBuilder();
		sb.append("ACLuser:").append(this.aclUser);
		sb.append("; ACLGroup:").append(this.aclGroup);
		sb.append("; ACLVal:").append(this.aclVal);
		sb.append("; ACLMode:").append(this.aclMode);
		sb.append("; ACLInheritanceFlag:").append(this.aclInheritanceFlag);
		sb.append("; IncludeSubShares:").append(this.includeSubShares);
		sb.append("; ACLType:").append(this.aclType);
		
		return sb.toString();
	}
}
