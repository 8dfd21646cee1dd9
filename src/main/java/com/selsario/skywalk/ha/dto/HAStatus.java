/*
 * Collects a status snapshot of a two-node HA setup: the cluster description, resource groups,
 * host, node and controller names for both sides, integer modes, appliance info, management
 * address and an error message. setResourceGroupList derives the local and peer resource groups by
 * matching each group's preferred node against localNode and peerNode, so both node names must be
 * set before the list is. Modes start at 0 and the error message starts empty.
 */
package com.selsario.skywalk.ha.dto;

import com.selsario.skywalk.maintenance.dto.Appliance;

import java.util.List;

public class HAStatus
{
	private Cluster cluster;
	private List<ResourceGroup> resourceGroupList;
	private String localHost;
	private String peerHost;
	private String localNode;
	private String peerNode;
    private String localController;
    private String peerController;
	/**
	 * Raw ClusterMode code kept as an int; the initial 0 matches UNKNOWN.
	 */
	private int localMode;
	private int peerMode;
	private Appliance localApplianceInfo;
	private Appliance peerApplianceInfo;
	private ResourceGroup localResourceGroup;
	private ResourceGroup peerResourceGroup;
	private String mgmtAddress;
	private String errorMessage;

	public HAStatus()
	{
		localMode = 0;
		peerMode = 0;
		errorMessage = "";
	}

	public Cluster getCluster()
	{
		return cluster;
	}

	public void setCluster(Cluster cluster)
	{
		this.cluster = cluster;
	}

	public List<ResourceGroup> getResourceGroupList()
	{
		return resourceGroupList;
	}

	/**
	 * Groups already stored as local or peer are not cleared, so a second call, or an earlier
	 * setLocalResourceGroup or setPeerResourceGroup, keeps the earlier choice.
	 */
	public void setResourceGroupList(List<ResourceGroup> resourceGroupList)
	{
		this.resourceGroupList = resourceGroupList;
		/*
		 * Set the local and the peer resource group
		 */
		ResourceGroup fallbackPeerGroup = null;
		// The list must not be null and every group must have a non-null name, or this loop throws
		// NullPointerException.
		for (ResourceGroup rg : resourceGroupList)
		{
			// Groups whose names start with system or array are skipped and can never become the
			// local or peer group.
			if (rg.getGroupName().startsWith("system") || rg.getGroupName().startsWith("array"))
			{
				continue;
			}
			// The first group preferring the local node wins; later groups that prefer it fall
			// through to the peer and fallback checks.
			if (   localNode != null
				&& localNode.equals(rg.getPreferredNode())
				&& localResourceGroup == null
				)
			{
				localResourceGroup = rg;
			}
			else if (   peerNode != null
				     && peerNode.equals(rg.getPreferredNode())
				     && peerResourceGroup == null
				    )
			{
				peerResourceGroup = rg;
			}
			else if (   peerResourceGroup == null
				     && localResourceGroup != null
				     && fallbackPeerGroup == null
				    )
			{
				// Remembers the first leftover group met after a local group was found while no
				// peer group exists. Example: groups [A preferring local, B preferring some other
				// node] with none preferring the peer give local A and peer B.
				fallbackPeerGroup = rg;
			}
		}
		// The fallback is used only when no group preferred the peer node, and it may itself be
		// null.
		if (peerResourceGroup == null)
		{
			peerResourceGroup = fallbackPeerGroup;
		}
	}

	public void setLocalHost(String localHost)
	{
		this.localHost = localHost;
	}

	public String getLocalHost()
	{
		return localHost;
	}

	public void setPeerHost(String peerHost)
	{
		this.peerHost = peerHost;
	}

	public String getPeerHost()
	{
		return peerHost;
	}

	/**
	 * Takes a raw code; ClusterMode.fromCode maps it back to a constant.
	 */
	public void setLocalMode(int clusterMode)
	{
		this.localMode = clusterMode;
	}

	public int getLocalMode()
	{
		return localMode;
	}

	public void setPeerMode(int peerMode)
	{
		this.peerMode = peerMode;
	}

	public int getPeerMode()
	{
		return peerMode;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setLocalApplianceInfo(Appliance applianceInfo)
	{
		this.localApplianceInfo = applianceInfo;
	}

	public Appliance getLocalApplianceInfo()
	{
		return localApplianceInfo;
	}

	public void setPeerApplianceInfo(Appliance peerApplianceInfo)
	{
		this.peerApplianceInfo = peerApplianceInfo;
	}

	public Appliance getPeerApplianceInfo()
	{
		return peerApplianceInfo;
	}

	public void setLocalResourceGroup(ResourceGroup localResourceGroup)
	{
		this.localResourceGroup = localResourceGroup;
	}

	public ResourceGroup getLocalResourceGroup()
	{
		return localResourceGroup;
	}

	public void setPeerResourceGroup(ResourceGroup peerResourceGroup)
	{
		this.peerResourceGroup = peerResourceGroup;
	}

	public ResourceGroup getPeerResourceGroup()
	{
		return peerResourceGroup;
	}

	public void setMgmtAddress(String mgmtAddress)
	{
		this.mgmtAddress = mgmtAddress;
	}

	public String getMgmtAddress()
	{
		return mgmtAddress;
	}

	public void setLocalNode(String localNode)
	{
		this.localNode = localNode;
	}

	public String getLocalNode()
	{
		return localNode;
	}

	public void setPeerNode(String peerNode)
	{
		this.peerNode = peerNode;
	}

	public String getPeerNode()
	{
		return peerNode;
	}
	public void setLocalController(String localController)
	{
		this.localController = localController;
	}

	public String getLocalController()
	{
		return localController;
	}

	public void setPeerController(String peerController)
	{
		this.peerController = peerController;
	}

	public String getPeerController()
	{
		return peerController;
	}
}
