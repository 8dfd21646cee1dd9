/*
 * Holds how to reach the partner side: its host name, array GUID and login credentials. equals,
 * hashCode and toString use only the host name and GUID, so two instances that differ only in
 * credentials compare equal and hash alike.
 */
package com.selsario.skywalk.syncreplication.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.io.Serializable;
import java.util.Objects;

public class SyncRepPartnerConfig extends BaseDomain implements Serializable {
	private static final long serialVersionUID = 3382057582988077912L;
	public static final int VERSION = 1;
	
	private String partnerHostName;
	private String partnerArrayGUID;
	private String userName;
	private String password;
	
	public SyncRepPartnerConfig() { ; }
	/**
	 * Sets identity only; userName and password stay null.
	 */
	public SyncRepPartnerConfig(String partner_host_name, String partner_array_guid) {
		this.partnerHostName = partner_host_name;
		this.partnerArrayGUID = partner_array_guid;
	}
	/**
	 * Sets host and credentials only, leaving partnerArrayGUID null. Such an object equals another
	 * only if that one's GUID is null too.
	 */
	public SyncRepPartnerConfig(String partnerHostName, String userName, String password) {
		this.partnerHostName = partnerHostName;
		this.userName = userName;
		this.password = password;

	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getPartnerHostName() {
		return partnerHostName;
	}
	public void setPartnerHostName(String partnerHostName) {
		this.partnerHostName = partnerHostName;
	}
	public String getPartnerArrayGUID() {
		return partnerArrayGUID;
	}


	public void setPartnerArrayGUID(String partnerArrayGUID) {
		this.partnerArrayGUID = partnerArrayGUID;
	}

	/**
	 * Renders "host/guid", with "null" standing in for either part that is unset.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append(partnerHostName).append("/");
		sb.append(partnerArrayGUID);
		return sb.toString();	
	}

	/**
	 * Returns false for null or non-SyncRepPartnerConfig objects. Otherwise it compares GUID and
	 * host name with the null-tolerant Objects.equals. The instanceof test lets subclasses compare
	 * equal as well.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof SyncRepPartnerConfig)) {
			return false;
		}

		SyncRepPartnerConfig srp = (SyncRepPartnerConfig)obj;
		return Objects.equals(srp.partnerArrayGUID, this.partnerArrayGUID) &&
				Objects.equals(srp.partnerHostName, this.partnerHostName);
	}

	/**
	 * Hashes exactly the two fields that equals compares, so equal objects land in the same hash
	 * bucket.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(partnerArrayGUID, partnerHostName);
	}
}
