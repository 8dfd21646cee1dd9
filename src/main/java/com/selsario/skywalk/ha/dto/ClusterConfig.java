/*
 * Carries the settings for configuring a cluster with a peer: login credentials, the peer's host
 * name and IP address, the private subnet, whether to update the host table, and custom
 * interconnect and quorum values. All values are stored and returned unchanged with no checks;
 * updateHostTable defaults to false.
 */
package com.selsario.skywalk.ha.dto;

public class ClusterConfig
{
	private String username;
	/**
	 * Held as plain text and returned unchanged by getPassword.
	 */
	private String password;
	private String peerhost;
	private String peerip;
	private String privateSubnet;
	private boolean updateHostTable;
	private String customInterconnect;
	private String customQuorum;
	
	public String getUsername()
	{
		return username;
	}
	public void setUsername(String username)
	{
		this.username = username;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	public void setPeerhost(String peerhost)
	{
		this.peerhost = peerhost;
	}
	public String getPeerhost()
	{
		return peerhost;
	}
	public void setUpdateHostTable(boolean updateHostTable)
	{
		this.updateHostTable = updateHostTable;
	}
	public boolean isUpdateHostTable()
	{
		return updateHostTable;
	}
	public void setPeerip(String peerip)
	{
		this.peerip = peerip;
	}
	public String getPeerip()
	{
		return peerip;
	}
	public void setPrivateSubnet(String privateSubnet)
	{
		this.privateSubnet = privateSubnet;
	}
	public String getPrivateSubnet()
	{
		return privateSubnet;
	}
	public void setCustomInterconnect(String customInterconnect)
	{
		this.customInterconnect = customInterconnect;
	}
	public String getCustomInterconnect()
	{
		return customInterconnect;
	}
	public void setCustomQuorum(String customQuorum)
	{
		this.customQuorum = customQuorum;
	}
	public String getCustomQuorum()
	{
		return customQuorum;
	}
}
