/*
 * Publishes the Self-Contained NAS 1.6.0 registered profile, and reports it only while the SMI
 * service says NAS is enabled. initialize looks up that service after the base setup, and
 * threadedEnumerate consults it on every enumeration while reusing the base enumeration for the
 * instance itself. instanceExists answers by attempting a getInstance.
 */
package com.selsario.smi.providers.prp;

import com.selsario.skywalk.common.spring.SpringApplicationContext;
import com.selsario.smi.servlet.SMIService;
import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;
import com.ws.wbem.query.fql.FQLParser;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;
import javax.wbem.provider.ProviderHandle;

public class SelfNAS16RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {

	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = { new UnsignedInteger16(
			3)
	};
	private static final String CPV_CAPTION = "SNIA:Self-Contained NAS";
	private static final String CPV_REGISTEREDVERSION = "1.6.0";
	/**
	 * Uses the caption rather than the registered name, so with schema name S it reads
	 * "S:SNIA:Self-Contained NAS:1.6.0"; fixed at class load.
	 */
	private static final String CPV_INSTANCEID = JServerProperties
			.getSchemaName()
			+ ":"
			+ CPV_CAPTION + ":" + CPV_REGISTEREDVERSION;
	private static final String CPV_REGISTEREDNAME = "Self-Contained NAS";

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	/**
	 * Null until initialize runs, and threadedEnumerate dereferences it, so initialize must be
	 * called first.
	 */
	private SMIService smiService;

	public SelfNAS16RegisteredProfileProvider() {
		super("SELSARIO_SelfNAS16RegisteredProfile", CPV_INSTANCEID,
				CPV_REGISTEREDNAME, CPV_REGISTEREDORG, CPV_REGISTEREDVERSION,
				CPV_ADVERTISETYPES, CPV_CAPTION, CPV_CAPTION, CPV_CAPTION,
				null, true);
	}
	
	@Override
	public void initialize(ProviderHandle providerHandle) throws WBEMException {
		super.initialize(providerHandle);
		smiService = (SMIService) SpringApplicationContext.getBean("smiService");
	}

	/**
	 * Adds at most one instance to iter: the first from the base enumerateInstances, kept only if
	 * the query accepts it, trimmed to pPropertyList.
	 */
	public void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter,
			CIMObjectPath target, String[] pPropertyList, FQLParser fqlParser)
			throws WBEMException {

		try {
			// the profile instance is only reported while NAS is enabled
			if (smiService.isNasEnabled()) {
				CIMInstance ci = null;
				CloseableIterator<CIMInstance> iterInstances = enumerateInstances(
						target, pPropertyList, null, null, false);
				if (iterInstances.hasNext()) {
					ci = iterInstances.next();
				}
				if (null != ci) {
					// A null parser means no query filter, so the instance is added
					// unconditionally.
					if (null == fqlParser || fqlParser.evaluate(ci)) {
						iter.add(ci.filterProperties(pPropertyList));
					}
				}
			}
		}

		catch (final Throwable th) {
			// Failures reach the caller through iter, not as a thrown exception; a non-WBEM error
			// is wrapped as CIM_ERR_FAILED keeping its cause.
			WBEMException we = null;

			if (th instanceof WBEMException) {
				we = (WBEMException) th;
			}

			else {
				we = new WBEMException(WBEMException.CIM_ERR_FAILED,
						"Exception while enumerating instances,", null, th);
			}
			iter.setException(we);
		} finally {
			// Runs on every path, so the consumer of iter always learns the enumeration has ended.
			iter.done();
		}

	}
	
	/**
	 * True if getInstance succeeds, false on CIM_ERR_NOT_FOUND; any other WBEMException
	 * propagates.
	 */
	public boolean instanceExists(final CIMObjectPath op) throws WBEMException {
		boolean ret = false;

		try {
			getInstance(op, new String[] {});
			ret = true; // didn't throw an exception, so tis assumedly true.
		}
		// catching this exception so that return value will be set to false
		catch (final WBEMException we) {
			if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
				throw we;
			}
		}

		return ret;

	}

}
