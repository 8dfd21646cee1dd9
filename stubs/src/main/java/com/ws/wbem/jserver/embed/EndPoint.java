// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

import java.net.InetAddress;

import javax.wbem.WBEMException;

/**
 * A port on which a protocol takes requests.
 */
public interface EndPoint {

    InetAddress getBoundToAddress();

    String getName();

    int getPort();

    boolean getEnabledDefault();

    void setEnabledDefault(boolean enabledDefault) throws WBEMException;
}
