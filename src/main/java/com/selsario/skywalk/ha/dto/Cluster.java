/*
 * Holds the description of one cluster: its name and id, its member nodes, and its heartbeat,
 * fencing, failback, ping-pong, install-mode and private-network settings. Each scalar setting
 * except failback is a plain String stored as given, so callers parse and validate values
 * themselves; failback starts false. The node list stays null until setNodeList or addNode is
 * called.
 */
package com.selsario.skywalk.ha.dto;

import java.util.ArrayList;
import java.util.List;

public class Cluster
{
	protected String clusterName;
	protected String clusterId;
	/**
	 * Null until setNodeList or the first addNode; setNodeList keeps the caller's list object, so
	 * later addNode calls append to that same list.
	 */
	protected List<Node> nodeList;
	protected String heartbeatQuantum;
	protected String heartbeatTimeout;
	protected String globalFencing;
	protected boolean failback = false;
	protected String pingpongInterval;
	protected String installMode;
	protected String privateNetaddr;
	protected String privateNetmask;

	public String getClusterName()
	{
		return clusterName;
	}
	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}
	public String getClusterId()
	{
		return clusterId;
	}
	public void setClusterId(String clusterId)
	{
		this.clusterId = clusterId;
	}
	/**
	 * Can return null when no node was ever added or set.
	 */
	public List<Node> getNodeList()
	{
		return nodeList;
	}
	public void setNodeList(List<Node> nodeList)
	{
		this.nodeList = nodeList;
	}
	/**
	 * Creates an ArrayList on first use, so a fresh Cluster needs no setup; duplicate and null
	 * nodes are appended as given.
	 */
	public void addNode(Node node)
	{
		if (nodeList == null)
		{
			nodeList = new ArrayList<Node>();
		}
		nodeList.add(node);
	}
	public String getHeartbeatQuantum()
	{
		return heartbeatQuantum;
	}
	public void setHeartbeatQuantum(String heartbeatQuantum)
	{
		this.heartbeatQuantum = heartbeatQuantum;
	}
	public String getHeartbeatTimeout()
	{
		return heartbeatTimeout;
	}
	public void setHeartbeatTimeout(String heartbeatTimeout)
	{
		this.heartbeatTimeout = heartbeatTimeout;
	}
	public String getGlobalFencing()
	{
		return globalFencing;
	}
	public void setGlobalFencing(String globalFencing)
	{
		this.globalFencing = globalFencing;
	}
	public void setFailback(boolean failback)
	{
		this.failback = failback;
	}
	public boolean isFailback()
	{
		return failback;
	}
	public void setPrivateNetaddr(String privateNetaddr)
	{
		this.privateNetaddr = privateNetaddr;
	}
	public String getPrivateNetaddr()
	{
		return privateNetaddr;
	}
	public void setPrivateNetmask(String privateNetmask)
	{
		this.privateNetmask = privateNetmask;
	}
	public String getPrivateNetmask()
	{
		return privateNetmask;
	}
	public void setPingpongInterval(String pingpongInterval)
	{
		this.pingpongInterval = pingpongInterval;
	}
	public String getPingpongInterval()
	{
		return pingpongInterval;
	}
	public void setInstallMode(String installMode)
	{
		this.installMode = installMode;
	}
	public String getInstallMode()
	{
		return installMode;
	}
}
