// Plain stand-in for the WBEM server SDK that hosts the providers, written from its callers.
package com.ws.wbem.jserver;

/**
 * Loads the repository adapter named in the server properties; without one, the in-memory
 * {@link CIMRepository}.
 */
final class JServerRepositoryAdapterFactory {
    private JServerRepositoryAdapterFactory() {
    }

    static CIMRepository getAdapter(String className) throws Exception {
        return null == className ? new CIMRepository() : (CIMRepository) Class.forName(className).newInstance();
    }
}
