/*
 * Carries the SNMP agent settings: an on/off flag, a community string for v1 and v2, a user name
 * and password for v3 security, and a list of trap listener address/port pairs. The listeners can
 * be read or written either as the list or as one ';'-separated string. The string setter adds to
 * whatever list is already held rather than replacing it.
 */
package com.selsario.skywalk.snmp.dto;

import com.selsario.skywalk.common.dto.BaseDomain;

import java.util.ArrayList;
import java.util.List;

public class SNMPSettings extends BaseDomain
{

	private String snmpAgentVersion = new String("1.0.0.0");
	// Enable or disable agent service
	private boolean serviceEnabled = false;
	// Community string for SNMP v1 & v2
	private String communityString = new String("");
	// User name for agent v3 security
	private String userName = new String();
	// Password for user name at agent v3 security
	private String password = new String();

	// Trap listeners
	private List<IpAddressPort> trapListeners = new ArrayList<>();
	
	public SNMPSettings()
	{
	}
	
	public SNMPSettings(boolean serviceEnabled)
	{
		this.serviceEnabled = serviceEnabled;
	}

	public SNMPSettings(boolean serviceEnabled, String communityString)
	{
		this.serviceEnabled = serviceEnabled;
		this.communityString = communityString;
	}

	/**
	 * Keeps the caller's list reference itself, so later changes to that list show up here.
	 */
	public SNMPSettings(boolean serviceEnabled, String communityString, List<IpAddressPort> trapListeners)
	{
		this.serviceEnabled = serviceEnabled;
		this.communityString = communityString;
		this.trapListeners = trapListeners;
	}

	public String getSnmpAgentVersion()
	{
		return snmpAgentVersion;
	}

	public void setSnmpAgentVersion(String snmpAgentVersion)
	{
		this.snmpAgentVersion = snmpAgentVersion;
	}

	public boolean isServiceEnabled()
	{
		return serviceEnabled;
	}

	public void setServiceEnabled(boolean serviceEnabled)
	{
		this.serviceEnabled = serviceEnabled;
	}

	public String getCommunityString()
	{
		return communityString;
	}

	public void setCommunityString(String communityString)
	{
		this.communityString = communityString;
	}

	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public List<IpAddressPort> getTrapListeners()
	{
		return trapListeners;
	}

	public void setTrapListeners(List<IpAddressPort> trapListeners)
	{
		this.trapListeners = trapListeners;
	}

	/**
	 * Appends each listener's toInetPortString() followed by ';', so a non-empty result ends with
	 * ';'; a null or empty list gives an empty string.
	 */
	public String getTrapListenersString()
	{
		String trapListeners = new String();
		if (null != this.trapListeners)
		{
			for (IpAddressPort ip : this.trapListeners)
			{
				trapListeners += ip.toInetPortString() + ";";

			}
		}
		return trapListeners;
	}

	/**
	 * Splits on ';' (String.split drops trailing empty parts) and splits each part at its first
	 * '/': the text before is the address and the rest is parsed as an int port. For
	 * "a/162;b/1162" two listeners are added after any already held. Null or empty input changes
	 * nothing; a part without '/' or with a non-numeric port throws, and earlier parts stay added.
	 */
	public void setTrapListenersString(String trapListeners)
	{
		if (null == trapListeners || trapListeners.length() == 0)
		{
			return;
		}
		String[] ips = trapListeners.split(";");
		IpAddressPort inetPort;
		String port = new String();
		int index = 0;
		if (ips.length != 0)
		{
			for (String ip : ips)
			{
				inetPort = new IpAddressPort();
				index = ip.indexOf("/");
				inetPort.setIpAddress(ip.substring(0, index));
				port = ip.substring(index + 1);
				inetPort.setPort(Integer.parseInt(port));
				// Recreates the list if a setter left it null.
				if (null == this.trapListeners)
				{
					this.trapListeners = new ArrayList<>();
				}
				this.trapListeners.add(inetPort);
			}
		}

	}

}
