package com.selsario.skywalk.snmp.dto;

import java.io.Serializable;

/**
 * One SNMP trap listener: an IP address and a UDP port. Stored in snmp_service_config as
 * "address/port" (see SNMPSettings.getTrapListenersString).
 */
public class IpAddressPort implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String ipAddress;
	private int port;

	public IpAddressPort()
	{
	}

	public IpAddressPort(String ipAddress, int port)
	{
		this.ipAddress = ipAddress;
		this.port = port;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	/**
	 * "address/port", the form SNMPSettings.setTrapListenersString parses back (and snmp4j's
	 * UdpAddress reads).
	 */
	public String toInetPortString()
	{
		return ipAddress + "/" + port;
	}
}
