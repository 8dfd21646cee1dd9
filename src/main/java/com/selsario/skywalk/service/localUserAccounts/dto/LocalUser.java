/*
 * A plain serializable bean. Every field is a String with a matching getter and setter, and
 * nothing is validated, trimmed or converted, so any field may be null or empty.
 */
package com.selsario.skywalk.service.localUserAccounts.dto;

import java.io.Serializable;

/**
 * A local (or directory) user or group, or an id-mapping rule between a Windows and a Unix name.
 * Ids are kept as the strings the system listings give.
 */
public class LocalUser implements Serializable {

	/**
	 * Serialized copies carry this value, and changing it makes copies written under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The name and id fields are set independently, and nothing keeps userName, userId, groupName
	 * and groupId consistent with each other or with the local and display names below.
	 */
	private String userName;
	private String groupName;
	private String userId;
	private String groupId;
	private String password;
	private String domainName;
	private String idmapRuleType;
	private String localUserName;
	private String localGroupName;
	private String winDisplayName;
	private String unixDisplayName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public String getIdmapRuleType() {
		return idmapRuleType;
	}

	public void setIdmapRuleType(String idmapRuleType) {
		this.idmapRuleType = idmapRuleType;
	}

	public String getLocalUserName() {
		return localUserName;
	}

	public void setLocalUserName(String localUserName) {
		this.localUserName = localUserName;
	}

	public String getLocalGroupName() {
		return localGroupName;
	}

	public void setLocalGroupName(String localGroupName) {
		this.localGroupName = localGroupName;
	}

	public String getWinDisplayName() {
		return winDisplayName;
	}

	public void setWinDisplayName(String winDisplayName) {
		this.winDisplayName = winDisplayName;
	}

	public String getUnixDisplayName() {
		return unixDisplayName;
	}

	public void setUnixDisplayName(String unixDisplayName) {
		this.unixDisplayName = unixDisplayName;
	}

	/**
	 * Names and ids only; the password is left out.
	 */
	@Override
	public String toString() {
		// String concatenation prints a null field as "null". With only userName "u1" and userId
		// "100" set, this gives "u1:null:100:null". The other seven fields do not appear.
		return userName + ":" + groupName + ":" + userId + ":" + groupId;
	}
}
