/*
 * Models one cluster resource within a group: its type, pool, network settings (hostname, netmask,
 * local and peer IPMP groups), failover mode, NPIV WWNs and members, and per-node status. Equality
 * and hashing use only name, group, type, pool name, hostname and netmask. So two resources that
 * differ only in description, pool id, IPMP groups, failover mode, NPIV data or status count as
 * equal. The WWN getters lower-case on read, while the setters store the value as given.
 */
package com.selsario.skywalk.ha.dto;

import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public class Resource
{
	protected String resourceName;
	protected String groupName;
	protected String description;
	/**
	 * Starts empty rather than null, so a resource whose type was never set still compares and
	 * hashes by that empty type.
	 */
	protected String resourceType = "";
	private String poolId;
	private String poolName;
	private String hostname;
	private String netmask;
	private String localIpmpGroup;
	private String peerIpmpGroup;
	private String failoverMode;
	private String npivPortWWN;
	private String npivNodeWWN;
	private Set<String> npivMembers;
	/**
	 * Map keyed by node name; null until setStatus or addStatus.
	 */
	protected HashMap<String, ResourceStatus> status;

	public String getResourceName()
	{
		return resourceName;
	}

	public void setResourceName(String resourceName)
	{
		this.resourceName = resourceName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getResourceType()
	{
		return resourceType;
	}

	public void setResourceType(String type)
	{
		this.resourceType = type;
	}

	public HashMap<String, ResourceStatus> getStatus()
	{
		return status;
	}

	public void setStatus(HashMap<String, ResourceStatus> status)
	{
		this.status = status;
	}

	/**
	 * Creates the map on first use; a second status for the same node replaces the first.
	 */
	public void addStatus(String nodeName, ResourceStatus value)
	{
		if (this.status == null)
		{
			this.status = new HashMap<String, ResourceStatus>();
		}
		this.status.put(nodeName, value);
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setLocalIpmpGroup(String localIpmpGroup)
	{
		this.localIpmpGroup = localIpmpGroup;
	}

	public String getLocalIpmpGroup()
	{
		return localIpmpGroup;
	}

	public void setPeerIpmpGroup(String peerIpmpGroup)
	{
		this.peerIpmpGroup = peerIpmpGroup;
	}

	public String getPeerIpmpGroup()
	{
		return peerIpmpGroup;
	}

	public void setNetmask(String netmask)
	{
		this.netmask = netmask;
	}

	public String getNetmask()
	{
		return netmask;
	}

	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	public String getHostname()
	{
		return hostname;
	}

	public void setPoolId(String poolId)
	{
		this.poolId = poolId;
	}

	public String getPoolId()
	{
		return poolId;
	}

	public void setPoolName(String poolName)
	{
		this.poolName = poolName;
	}

	public String getPoolName()
	{
		return poolName;
	}

	public String getFailoverMode()
	{
		return failoverMode;
	}

	public void setFailoverMode(String failoverMode)
	{
		this.failoverMode = failoverMode;
	}

	public String getNpivPortWWN()
	{
		// The stored case is kept and only the returned copy is lower-cased, e.g. a stored
		// 21:00:AB reads back as 21:00:ab.
		return npivPortWWN == null ? null : npivPortWWN.toLowerCase();
	}

	public void setNpivPortWWN(String npivPortWWN)
	{
		this.npivPortWWN = npivPortWWN;
	}

	public String getNpivNodeWWN()
	{
		return npivNodeWWN == null ? null : npivNodeWWN.toLowerCase();
	}

	public void setNpivNodeWWN(String npivNodeWWN)
	{
		this.npivNodeWWN = npivNodeWWN;
	}

	public Set<String> getNpivMembers()
	{
		return npivMembers;
	}

	public void setNpivMembers(Set<String> npivMembers)
	{
		this.npivMembers = npivMembers;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Comparing getClass means an instance of a subclass never equals a plain Resource.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		Resource other = (Resource) obj;
		// These are exactly the fields hashed in hashCode; keep both lists in step so equal
		// objects hash equally.
		return Objects.equals(resourceName, other.resourceName)
				&& Objects.equals(groupName, other.groupName)
				&& Objects.equals(resourceType, other.resourceType)
				&& Objects.equals(poolName, other.poolName)
				&& Objects.equals(hostname, other.hostname)
				&& Objects.equals(netmask, other.netmask);
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 0;
		// For each non-null field, adds (result * 31 + field hash) % 67108864 to result; null
		// fields add nothing. Example: if only resourceName is set and hashes to 100, result
		// becomes 100; if groupName, hashing to 5, is also set, it adds 100*31+5 = 3105, giving
		// 3205. Java's % keeps the sign, so a negative hash yields a negative term.
		result += resourceName != null ? (result * prime + resourceName.hashCode()) % 67108864 : 0;
		result += groupName    != null ? (result * prime + groupName.hashCode())    % 67108864 : 0;
		result += resourceType != null ? (result * prime + resourceType.hashCode()) % 67108864 : 0;
		result += poolName     != null ? (result * prime + poolName.hashCode())     % 67108864 : 0;
		result += hostname     != null ? (result * prime + hostname.hashCode())     % 67108864 : 0;
		result += netmask      != null ? (result * prime + netmask.hashCode())      % 67108864 : 0;
		return result;
	}
}
