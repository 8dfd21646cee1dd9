/*
 * Accumulates, for one logical hostname, the distinct host names and IPMP group names seen, plus
 * an ordered resource list with membership checks for hosts and groups. The sets drop duplicates,
 * while the resource list keeps duplicates in insertion order.
 */
package com.selsario.skywalk.ha.dto;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps track of the hostnames, ipmp groups and resources configured
 * for a logical hostname.
 */
public class LogicalHostnameInfo
{
	private Set<String> hostSet = new HashSet<String>();
	private Set<String> ipmpSet = new HashSet<String>();
	private List<String> resourceList = new ArrayList<String>();
	
	/**
	 * Replaces the backing set; passing null makes later addHost or containHost throw
	 * NullPointerException.
	 */
	public void setHostSet(Set<String> hostSet)
	{
		this.hostSet = hostSet;
	}
	public Set<String> getHostSet()
	{
		return hostSet;
	}
	public void setIpmpSet(Set<String> ipmpSet)
	{
		this.ipmpSet = ipmpSet;
	}
	public Set<String> getIpmpSet()
	{
		return ipmpSet;
	}
	public void addResource(String resource)
	{
		resourceList.add(resource);
	}
	public List<String> getResourceList()
	{
		return resourceList;
	}
	public void addHost(String host)
	{
		hostSet.add(host);
	}
	public boolean containHost(String host)
	{
		return hostSet.contains(host);
	}
	public void addIpmp(String ipmp)
	{
		ipmpSet.add(ipmp);
	}
	public boolean containIpmp(String ipmp)
	{
		return ipmpSet.contains(ipmp);
	}
}
