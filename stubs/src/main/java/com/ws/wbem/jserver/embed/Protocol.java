// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * A protocol a host serves for the embedded server, with its end points.
 */
public interface Protocol {

    String getProtocolName();

    EndPoint[] getEndPoints();

    boolean getEnabledDefault();

    void setEnabledDefault(boolean enabledDefault) throws WBEMException;

    EndPoint startEndpoint(int port, String scheme, InetAddress boundedAddress) throws WBEMException;

    void stopEndpoint(int port);

    void removeEndpoint(EndPoint endpoint) throws WBEMException;

    void close();
}
