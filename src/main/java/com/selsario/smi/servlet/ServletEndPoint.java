package com.selsario.smi.servlet;

import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.embed.EndPoint;

import java.net.InetAddress;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * This class is created by the ServletProtocol.getEndPoints() method, which passes the name
 * of this endpoint as well as the port and the scheme (HTTPS) to this class.
 *
 */
public class ServletEndPoint	implements EndPoint
{
	private String name;
	private int port;
	private String scheme;
	private boolean	enabled;

	/**
	 * Constructor
	 *
	 * @param name 			- string endpoint name
	 * @param port 			- int port number
	 * @param protocolIFType - String
	 * @param enabled 		- boolean
	 */
	public ServletEndPoint(String name, int port, String protocolIFType, boolean enabled)
	{
		this.name = name;
		this.port = port;
		// The protocolIFType argument is kept as the scheme, e.g. "HTTPS".
		this.scheme = protocolIFType;
		this.enabled = enabled;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.EndPoint#getBoundToAddress()
	 */
	@Override
	public InetAddress getBoundToAddress() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.EndPoint#getName()
	 */
	@Override
	public String getName() {
		return this.name;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.EndPoint#getPort()
	 */
	@Override
	public int getPort() {
		return this.port;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.EndPoint#getEnabledDefault()
	 */
	@Override
	public boolean getEnabledDefault()
	{
		return this.enabled;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.EndPoint#setEnabledDefault(boolean)
	 */
	@Override
	public void setEnabledDefault(boolean enabledDefault) throws WBEMException
	{
		throw GenericOperationErrors.getMethodNotSupportedException(
				new CIMObjectPath(""),
				"setEnabledDefault",
				"InvokeMethod");
	}

	/**
	 * @return the scheme of this endpoint
	 */
	public String getScheme()
	{
		return this.scheme;
	}
}
