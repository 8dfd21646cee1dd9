/*
 * Publishes one registered-profile instance. Its identity, name, organization, version, advertise
 * types and captions are fixed constants handed to the registered-profile base at construction.
 * Enumeration asks the base for its instances and keeps only the first. That instance is tested
 * against the optional query and trimmed to the requested properties, and the result iterator is
 * marked done whatever happens. Existence checks reuse getInstance and turn a not-found error into
 * false.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.CloseableAddableIterator;
import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;
import com.ws.wbem.query.fql.FQLParser;

import javax.cim.CIMInstance;
import javax.cim.CIMObjectPath;
import javax.cim.UnsignedInteger16;
import javax.wbem.CloseableIterator;
import javax.wbem.WBEMException;

public class Array16RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {
	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = new UnsignedInteger16[] { new UnsignedInteger16(
			3)};

	private static final String CPV_CAPTION = "SNIA:Array";

	private static final String CPV_REGISTEREDVERSION = "1.6.0";

	/**
	 * Built once when the class loads, so the schema name is read a single time; with schema name
	 * X the ID is X:SNIA:Array:1.6.0.
	 */
	private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + "SNIA:Array"
			+ ":" + "1.6.0";

	private static final String CPV_REGISTEREDNAME = "Array";

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public Array16RegisteredProfileProvider() {
		super("SELSARIO_Array16RegisteredProfile",
				CPV_INSTANCEID,
				CPV_REGISTEREDNAME,
				CPV_REGISTEREDORG,
				CPV_REGISTEREDVERSION,
				CPV_ADVERTISETYPES,
				CPV_CAPTION,
				CPV_CAPTION,
				CPV_CAPTION,
				null,
				true);
	}

	@Override
	public void threadedEnumerate(CloseableAddableIterator<CIMInstance> iter,
			CIMObjectPath op,
			String[] properties,
			FQLParser fqlp) throws WBEMException {
		// This class only returns one instance, so delegate to the existing enumerate
		try {
			CIMInstance ci = null;
			CloseableIterator<CIMInstance> ii = this.enumerateInstances(op,
					properties,
					null,
					null,
					false);
			// Any instances after the first are ignored.
			if (ii.hasNext()) {
				ci = ii.next();
			}
			// A null parser means there is no query, so the instance is kept.
			if ((null != ci) && ((null == fqlp) || fqlp.evaluate(ci))) {
				iter.add(ci.filterProperties(properties));
			}
		}
		catch (Throwable th) {
			// Any failure, runtime errors included, reaches the iterator as a WBEMException,
			// wrapped with CIM_ERR_FAILED unless it already is one.
			WBEMException we = (th instanceof WBEMException) ? (WBEMException) th
					: new WBEMException(WBEMException.CIM_ERR_FAILED,
							"Exception while enumerating instances,",
							null,
							th);
			iter.setException(we);
		}
		finally {
			iter.done();
		}
	}

	@Override
	public boolean instanceExists(CIMObjectPath op) throws WBEMException {
		boolean ret = false;
		try {
			this.getInstance(op, new String[0]);
			ret = true;
		}
		catch (WBEMException we) {
			// Only not-found means the instance is absent; other errors propagate.
			if (we.getID() != WBEMException.CIM_ERR_NOT_FOUND) {
				throw we;
			}
		}
		return ret;
	}

}
