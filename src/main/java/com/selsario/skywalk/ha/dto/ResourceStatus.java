package com.selsario.skywalk.ha.dto;

/**
 * State of a cluster resource on one node (for example "Online") and its status message.
 */
public class ResourceStatus
{
	private String state;
	private String status;

	public String getState()
	{
		return state;
	}

	public void setState(String state)
	{
		this.state = state;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}
}
