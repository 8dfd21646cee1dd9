// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

/**
 * Loads the security plugin named in the server properties.
 */
final class JServerSecurityAdapterFactory {
    private JServerSecurityAdapterFactory() {
    }

    static AuthService getAdapter(String className) throws Exception {
        if (null == className) {
            throw new IllegalStateException("No security plugin is configured (" + JServerProperties.SECURITY_PLUGIN + ")");
        }
        return (AuthService) Class.forName(className).newInstance();
    }
}
