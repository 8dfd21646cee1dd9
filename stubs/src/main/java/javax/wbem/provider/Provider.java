// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.provider;

import javax.wbem.WBEMException;

/**
 * A provider the server loads: it is handed the server's handle first and closed at shutdown.
 */
public interface Provider {

	void initialize(ProviderHandle handle) throws WBEMException;

	void close() throws WBEMException;
}
