// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.provider;

import javax.cim.CIMArgument;
import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

/**
 * A provider of the instances of a class: the instance operations and method calls on them.
 */
public interface PullInstanceProvider extends Provider {

	CIMObjectPath createInstance(CIMInstance instance) throws WBEMException;

	void deleteInstance(CIMObjectPath path) throws WBEMException;

	CloseableIterator<CIMInstance> enumerateInstances(CIMObjectPath path, String[] propertyList,
			String filterQueryLanguage, String filterQuery, boolean continueOnError) throws WBEMException;

	CloseableIterator<CIMInstance> execQuery(CIMObjectPath path, String query, String queryLanguage)
			throws WBEMException;

	CIMInstance getInstance(CIMObjectPath path, String[] propertyList) throws WBEMException;

	Object invokeMethod(CIMObjectPath path, String methodName, CIMArgument<?>[] inArgs, CIMArgument<?>[] outArgs)
			throws WBEMException;

	void modifyInstance(CIMInstance instance, String[] propertyList) throws WBEMException;
}
