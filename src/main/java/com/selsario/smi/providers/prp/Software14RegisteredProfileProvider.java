/*
 * Describes the Software 1.4.0 registered profile as fixed constants handed to the registered
 * profile base class, which does all the instance work; this class keeps no state of its own.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class Software14RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {

	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = { new UnsignedInteger16(
			3)
	};
	private static final String CPV_REGISTEREDNAME = "Software";
	private static final String CPV_REGISTEREDVERSION = "1.4.0";
	private static final String CPV_CAPTION = "SNIA:Software";
	/**
	 * Built once when the class loads from the schema name JServerProperties gives then; with
	 * schema name S it reads "S:Software:1.4.0".
	 */
	private static final String CPV_INSTANCEID = JServerProperties
			.getSchemaName()
			+ ":"
			+ CPV_REGISTEREDNAME
			+ ":"
			+ CPV_REGISTEREDVERSION;

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public Software14RegisteredProfileProvider() {
		super("SELSARIO_Software14RegisteredProfile", CPV_INSTANCEID,
				CPV_REGISTEREDNAME, CPV_REGISTEREDORG, CPV_REGISTEREDVERSION,
				CPV_ADVERTISETYPES, CPV_CAPTION, CPV_CAPTION, CPV_CAPTION,
				null, true);
	}

}
