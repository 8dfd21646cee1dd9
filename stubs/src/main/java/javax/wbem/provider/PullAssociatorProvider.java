// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A provider of an association class: the instances associated with a target, and the
 * association instances that refer to it.
 */
public interface PullAssociatorProvider extends Provider {

	CloseableIterator<CIMInstance> associators(CIMObjectPath assocName, CIMObjectPath target, String resultClass,
			String role, String resultRole, String[] propertyList, String filterQueryLanguage, String filterQuery,
			boolean continueOnError) throws WBEMException;

	CloseableIterator<CIMInstance> references(CIMObjectPath assocName, CIMObjectPath target, String role,
			String[] propertyList, String filterQueryLanguage, String filterQuery, boolean continueOnError)
			throws WBEMException;
}
