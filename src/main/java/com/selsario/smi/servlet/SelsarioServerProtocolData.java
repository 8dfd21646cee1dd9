package com.selsario.smi.servlet;

import com.ws.wbem.jserver.embed.JWBEMServerProtocolData;
import com.ws.wbem.jserver.embed.Protocol;
import com.ws.wbem.jserver.embed.RequestHandler;

/**
 * getSupportedProtocols returns an array of Protocol objects. We are only returning one object,
 * defined in the ServletProtocol class. setParser keeps the CIM-XML request handler.
 *
 */
public class SelsarioServerProtocolData implements JWBEMServerProtocolData {
	private RequestHandler cimxmlHandler;

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.JWBEMServerProtocolData#getSupportedProtocols()
	 */

	@Override
	public Protocol[] getSupportedProtocols() {
		return new Protocol[] {new ServletProtocol()};
	}

	/* (non-Javadoc)
	 * @see com.ws.wbem.jserver.embed.JWBEMServerProtocolData#setParser(java.lang.String, com.ws.wbem.jserver.embed.RequestHandler)
	 */
	@Override
	public void setParser(String jsr48Name, RequestHandler handler) {
		// Only the CIM-XML handler is kept, matched case-insensitively; other parsers are dropped.
		if ("CIM-XML".equalsIgnoreCase(jsr48Name)) {
			this.cimxmlHandler = handler;
		}
	}
	
	/**
	 * Null until setParser has been given the CIM-XML handler.
	 */
	public RequestHandler getCimxmlHandler() {
		return this.cimxmlHandler;
	}
}
