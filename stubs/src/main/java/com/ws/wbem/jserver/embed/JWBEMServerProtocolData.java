// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

/**
 * What a host that embeds the server provides: its protocols, and a place for the request
 * handler the server makes for each protocol.
 */
public interface JWBEMServerProtocolData {

    Protocol[] getSupportedProtocols();

    void setParser(String protocolName, RequestHandler handler);
}
