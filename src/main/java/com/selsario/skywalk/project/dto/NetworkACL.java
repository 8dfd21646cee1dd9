/*
 * Holds one network access entry: an IP string, an access mode, a share type and an NFS
 * root-access flag, plus constants for access-mode names and user-id values. Equality and hashing
 * use only the IP, so two entries for the same IP with different modes count as equal, and a hash
 * set keeps only one of them.
 */
package com.selsario.skywalk.project.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

public class NetworkACL extends BaseDomain {

	private static final long serialVersionUID = 1L;
	
	public static final String ACESS_MODE_RO = "Read-Only";
	public static final String ACESS_MODE_RW = "Read-Write";
	public static final String ACESS_MODE_ANON = "Anonymous";
	public static final String IPFMT_ANON_IP = "@***,AnonymousUser:";
	public static final Integer USERID_INVALID = -2;
	public static final Integer USERID_DEFAULT_NOBODY = 60001;
	public static final Integer USERID_DISABLE_ANON = -1;

	private String ip;
	private String accessMode;
	private String shareType;
	private boolean rootAccessForNFS;
	
	
	public boolean isRootAccessForNFS()
	{
		return rootAccessForNFS;
	}
	
	public void setRootAccessForNFS(boolean rootAccessForNFS) {
		this.rootAccessForNFS = rootAccessForNFS;
	}
	
	public String getIP() {
		return ip;
	}
	public void setIP(String ip) {
		this.ip = ip;
	}
	
	public String getAccessMode() {
		return accessMode;
	}
	
	public void setAccessMode(String accessMode) {
		this.accessMode = accessMode;
	}
	
	public String getShareType()
	{
		return shareType;
	}
	
	public void setShareType(String shareType)
	{
		this.shareType = shareType;
	}
	
	/**
	 * The hash is the IP's hash, or 1 when ip is null.
	 */
	@Override
	public int hashCode()
	{
		int hashCode = 1;
		if(ip != null){
			hashCode = ip.hashCode();
		}
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof NetworkACL)){
			return false;
		}
		
		if(this == obj){
			return true;
		}
		
		NetworkACL networkACL = (NetworkACL) obj;
		
		// Distinct objects with null IPs are never equal, even to each other; only the same
		// instance returns true above.
		if(ip != null && ip.equals(networkACL.ip)){
			return true;
		}
		
		return false;
	}
	
	@Override
	public String toString()
	{
		// Null parts print as the word null.
		return ip+" "+accessMode+" "+shareType;
	}
}
