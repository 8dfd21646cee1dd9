/*
 * Holds one node's view of a resource group: a state string and a boxed suspended flag that stays
 * null when it was never set.
 */
package com.selsario.skywalk.ha.dto;

public class ResourceGroupStatus
{
	protected String state;
	protected Boolean suspended;

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public Boolean getSuspended()
	{
		return suspended;
	}

	public void setSuspended(Boolean suspended)
	{
		this.suspended = suspended;
	}

}
