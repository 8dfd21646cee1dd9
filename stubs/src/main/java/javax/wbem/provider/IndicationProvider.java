// Part of a small stand-in replacement of the JSR-48 API (javax.cim/javax.wbem) for this project, written from its callers.
package javax.wbem.provider;

import javax.cim.CIMInstance;
import javax.wbem.WBEMException;

/**
 * A provider that sends indications: told when a subscription's filter is authorized, started and
 * stopped.
 */
public interface IndicationProvider extends Provider {

	void authorizeFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription)
			throws WBEMException;

	void activateFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription)
			throws WBEMException;

	void deActivateFilter(CIMInstance filter, CIMInstance listenerDestination, CIMInstance subscription)
			throws WBEMException;
}
