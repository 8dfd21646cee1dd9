// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

/**
 * The WBEM server the protocol handlers pass their requests to.
 */
public interface WBEMServer {

    void close();
}
