// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.provider;

import javax.cim.CIMClass;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * The server as a provider sees it: it reads classes and instances back through the server, and
 * the properties of the request it serves (principal, session ID, client host).
 */
public interface ProviderHandle {

	CloseableIterator<CIMClass> enumerateClasses(CIMObjectPath path, boolean deep, boolean localOnly,
			boolean includeQualifiers) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList) throws WBEMException;

	CIMClass getClass(CIMObjectPath path, boolean localOnly, boolean includeQualifiers) throws WBEMException;

	CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

	String getProperty(String name);
}
