// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver.embed;

/**
 * The user a host's HTTP connection was opened by.
 */
public interface HttpPrincipal {

    String getName();

    String getRealm();

    String getUsername();
}
