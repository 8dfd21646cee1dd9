// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

/**
 * Where a security plugin comes from.
 */
public enum AuthServiceType {
    THIRDPARTY
}
