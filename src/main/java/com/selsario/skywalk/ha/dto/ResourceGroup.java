/*
 * Represents a resource group with its mode, preferred and active node, label, member resources
 * and per-node status. addResource sets the floating-IP flag when it adds a resource whose name
 * starts with host_. getActiveNode falls back to the preferred node while no active node is
 * recorded.
 */
package com.selsario.skywalk.ha.dto;

import com.selsario.skywalk.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ResourceGroup
{
	private String groupName;
	private String description;
	private String mode;
	private String preferredNode;
	/**
	 * Starts empty so getActiveNode reports preferredNode until setActiveNode is called.
	 */
	private String activeNode = "";
	private String groupLabel;
	
	/**
	 * Set only by addResource; setResourceList bypasses that check and never clears the flag.
	 */
	private boolean floatingIpConfigured = false;
	private List<Resource> resourceList = new ArrayList<Resource>();
	private HashMap<String, ResourceGroupStatus> status;

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public void setMode(String mode)
	{
		this.mode = mode;
	}

	public String getMode()
	{
		return mode;
	}

	public void setResourceList(List<Resource> resourceList)
	{
		this.resourceList = resourceList;
	}

	public List<Resource> getResourceList()
	{
		return resourceList;
	}

	public void setStatus(HashMap<String, ResourceGroupStatus> status)
	{
		this.status = status;
	}

	public HashMap<String, ResourceGroupStatus> getStatus()
	{
		return status;
	}

	public void addStatus(String nodeName, ResourceGroupStatus value)
	{
		if (this.status == null)
		{
			this.status = new HashMap<String, ResourceGroupStatus>();
		}
		// A second status for the same node replaces the first.
		this.status.put(nodeName, value);
	}

	public void addResource(Resource resource)
	{
		if (resource != null)
		{
			this.resourceList.add(resource);
			// The resource name must be non-null or this throws NullPointerException; once the
			// flag is true, nothing resets it.
			if (resource.getResourceName().startsWith("host_"))
			{
				this.floatingIpConfigured = true;
			}
		}
	}

	public void setPreferredNode(String preferredNode)
	{
		this.preferredNode = preferredNode;
	}

	public String getPreferredNode()
	{
		return preferredNode;
	}


	public void setActiveNode(String activeNode)
	{
		this.activeNode = activeNode;
	}

	public String getActiveNode()
	{
		// When StringUtil.isEmpty judges activeNode empty, as with its initial value,
		// preferredNode is returned, and that may itself be null.
		if (StringUtil.isEmpty(activeNode))
		{
			return preferredNode;
		}

		return activeNode;
	}

	public boolean isFloatingIpConfigured()
	{
		return floatingIpConfigured;
	}

	/**
	 * @param groupLabel the groupLabel to set
	 */
	public void setGroupLabel(String groupLabel)
	{
		this.groupLabel = groupLabel;
	}

	/**
	 * @return the groupLabel
	 */
	public String getGroupLabel()
	{
		return groupLabel;
	}
}
