package com.selsario.skywalk.ha.dto;

/**
 * A cluster node and its status as the cluster reports it.
 */
public class Node
{
	private String nodeName;
	private String nodeStatus;

	public String getNodeName()
	{
		return nodeName;
	}

	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}

	public String getNodeStatus()
	{
		return nodeStatus;
	}

	public void setNodeStatus(String nodeStatus)
	{
		this.nodeStatus = nodeStatus;
	}
}
