/*
 * Describes one pool-to-pool pairing between the local and partner side: the two pool names, the
 * partner host, and three floating IP lists per side (plain, "all" and "default"). equals and
 * hashCode use only the two pool names and the partner host. The IP lists can therefore change
 * without altering how the object behaves in a set or as a map key. toString shows the pool names
 * alone.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class SyncRepPoolPairConfig extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String localPoolName;
	private String partnerPoolName;
	/**
	 * Each of the six floating IP lists is set independently and stored as passed in. Nothing here
	 * keeps the plain, "all" and "default" lists consistent with one another.
	 */
	private List<String> localPoolFloatingIPList;
	private List<String> partnerPoolFloatingIPList;
	/**
	 * Unlike any of the IP lists, this field is part of identity in equals and hashCode.
	 */
	private String partnerHostName;
	private List<String> allLocalPoolFloatingIPList;
	private List<String> allPartnerPoolFloatingIPList;
	private List<String> defaultLocalPoolFloatingIPList;
	private List<String> defaultPartnerPoolFloatingIPList;
	
	public String getLocalPoolName() {
		return localPoolName;
	}
	public void setLocalPoolName(String localPoolName) {
		this.localPoolName = localPoolName;
	}
	public String getPartnerPoolName() {
		return partnerPoolName;
	}
	public void setPartnerPoolName(String partnerPoolName) {
		this.partnerPoolName = partnerPoolName;
	}

	public List<String> getLocalPoolFloatingIPList() {
		return localPoolFloatingIPList;
	}
	public void setLocalPoolFloatingIPList(List<String> localPoolFloatingIPList) {
		this.localPoolFloatingIPList = localPoolFloatingIPList;
	}
	public List<String> getPartnerPoolFloatingIPList() {
		return partnerPoolFloatingIPList;
	}
	public void setPartnerPoolFloatingIPList(List<String> partnerPoolFloatingIPList) {
		this.partnerPoolFloatingIPList = partnerPoolFloatingIPList;
	}
	public String getPartnerHostName() {
		return partnerHostName;
	}
	public void setPartnerHostName(String partnerHostName) {
		this.partnerHostName = partnerHostName;
	}
	public List<String> getAllLocalPoolFloatingIPList() {
		return allLocalPoolFloatingIPList;
	}
	public void setAllLocalPoolFloatingIPList(List<String> allLocalPoolFloatingIPList) {
		this.allLocalPoolFloatingIPList = allLocalPoolFloatingIPList;
	}
	public List<String> getAllPartnerPoolFloatingIPList() {
		return allPartnerPoolFloatingIPList;
	}
	public void setAllPartnerPoolFloatingIPList(List<String> allPartnerPoolFloatingIPList) {
		this.allPartnerPoolFloatingIPList = allPartnerPoolFloatingIPList;
	}
	public List<String> getDefaultLocalPoolFloatingIPList() {
		return defaultLocalPoolFloatingIPList;
	}
	public void setDefaultLocalPoolFloatingIPList(List<String> defaultLocalPoolFloatingIPList) {
		this.defaultLocalPoolFloatingIPList = defaultLocalPoolFloatingIPList;
	}
	public List<String> getDefaultPartnerPoolFloatingIPList() {
		return defaultPartnerPoolFloatingIPList;
	}
	public void setDefaultPartnerPoolFloatingIPList(List<String> defaultPartnerPoolFloatingIPList) {
		this.defaultPartnerPoolFloatingIPList = defaultPartnerPoolFloatingIPList;
	}


	/**
	 * Prints, for example, "localPoolName:poolA to partnerPoolName:poolB". The partner host is
	 * left out, so two pairings to different hosts can print identically while still being
	 * unequal.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("localPoolName:").append(localPoolName).append(" to ");
		sb.append("partnerPoolName:").append(partnerPoolName);
		return sb.toString();	
	}

	/**
	 * Returns false for null or for objects that are not SyncRepPoolPairConfig. Otherwise all
	 * three identity fields must match through null-safe Objects.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		
		if (!(obj instanceof SyncRepPoolPairConfig))
			return false;
		SyncRepPoolPairConfig srpp = (SyncRepPoolPairConfig) obj;
		return Objects.equals(srpp.localPoolName, localPoolName) &&
				Objects.equals(srpp.partnerPoolName, partnerPoolName) &&
				Objects.equals(srpp.partnerHostName, partnerHostName);
	}

	/**
	 * Mixes exactly the fields that equals compares, so equal pairings hash alike. Renaming a pool
	 * while the object sits in a HashSet, or serves as a HashMap key, leaves it filed under its
	 * old hash.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(localPoolName, partnerPoolName, partnerHostName);
	}
}
