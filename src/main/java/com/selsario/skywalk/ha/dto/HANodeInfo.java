/*
 * Serializable holder that pairs the local and peer node names and GUIDs with a single HA-level
 * GUID, all plain strings set and read without checks.
 */
package com.selsario.skywalk.ha.dto;

import java.io.Serializable;

public class HANodeInfo implements Serializable
{
	/**
	 * Fixed serialization id; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6604459066907603381L;
	private String localNodeName;
	private String                         peerNodeName;

	private String                         localNodeGuid;
	private String                         peerNodeGuid;

	private String                         haGuid;

	public void setPeerNodeName(String peerNodeName)
	{
		this.peerNodeName = peerNodeName;
	}

	public String getPeerNodeName()
	{
		return peerNodeName;
	}

	public void setLocalNodeName(String localNodeName)
	{
		this.localNodeName = localNodeName;
	}

	public String getLocalNodeName()
	{
		return localNodeName;
	}

	public void setLocalNodeGuid(String localNodeGuid)
	{
		this.localNodeGuid = localNodeGuid;
	}

	public String getLocalNodeGuid()
	{
		return localNodeGuid;
	}

	public void setHaGuid(String haGuid)
	{
		this.haGuid = haGuid;
	}

	public String getHaGuid()
	{
		return haGuid;
	}

	public void setPeerNodeGuid(String peerNodeGuid)
	{
		this.peerNodeGuid = peerNodeGuid;
	}

	public String getPeerNodeGuid()
	{
		return peerNodeGuid;
	}
}
