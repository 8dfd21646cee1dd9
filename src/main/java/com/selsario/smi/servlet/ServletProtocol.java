/*
 * Describes to the embedded WBEM server a single CIM-XML protocol with one fixed endpoint, named
 * "CIMXML:443", on port 443 with scheme HTTPS. The class opens no socket; requests reach the
 * handler through the Cimom servlet, so these endpoint values are only reported. Calls that would
 * change endpoints or the enabled default fail with a not-supported WBEMException, while close and
 * stopEndpoint do nothing.
 */
package com.selsario.smi.servlet;

import com.ws.wbem.GenericOperationErrors;
import com.ws.wbem.jserver.embed.EndPoint;
import com.ws.wbem.jserver.embed.Protocol;

import java.net.InetAddress;

import javax.cim.CIMObjectPath;
import javax.wbem.WBEMException;

/**
 * Implements the Protocol class.
 * This is hardcoded for HTTPS. 
 */
public class ServletProtocol implements Protocol
{

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#getEndPoints()
	 */
	@Override
	public EndPoint[] getEndPoints() {
		// Each call builds a new array and a new endpoint object, enabled by default.
		return new EndPoint[] { new ServletEndPoint("CIMXML:443", 443, "HTTPS", true) };
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#getEnabledDefault()
	 */
	@Override
	public boolean getEnabledDefault()
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#setEnabledDefault(boolean)
	 */
	@Override
	public void setEnabledDefault(boolean enabledDefault) throws WBEMException
	{
		throw GenericOperationErrors.getMethodNotSupportedException(
				new CIMObjectPath(""),
				"setEnabledDefault",
				"InvokeMethod");
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#close()
	 */
	@Override
	public void close()
	{
		return;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#removeEndpoint(com.ws.wbem.jserver.embed.EndPoint)
	 */
	@Override
	public void removeEndpoint(EndPoint endpoint) throws WBEMException {
		throw GenericOperationErrors.getMethodNotSupportedException(
				new CIMObjectPath(""),
				"removeEndpoint",
				"InvokeMethod");		
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#getProtocolName()
	 */
	@Override
	public String getProtocolName() {
		return "CIM-XML";
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#startEndpoint(int, java.lang.String, java.net.InetAddress)
	 */
	@Override
	public EndPoint startEndpoint(int port, String scheme,
			InetAddress boundedAddress) throws WBEMException {
		// Starting an endpoint on any port or scheme is refused with CIM_ERR_NOT_SUPPORTED.
		throw new WBEMException(WBEMException.CIM_ERR_NOT_SUPPORTED);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.Protocol#stopEndpoint(int)
	 */
	@Override
	public void stopEndpoint(int port) {
	}

}
