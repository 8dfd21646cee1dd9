/*
 * Describes the SAS Target Ports 1.4.0 registered profile as fixed constants handed to the
 * registered profile base class, which does all instance work; no state is kept here.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class SASTargetPorts14RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {

	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = { new UnsignedInteger16(
			3)
	};
	private static final String CPV_REGISTEREDNAME = "SAS Target Ports";
	private static final String CPV_REGISTEREDVERSION = "1.4.0";
	private static final String CPV_CAPTION = "SNIA:SAS Target Ports";
	/**
	 * Built once when the class loads, using the schema name JServerProperties gives at that time;
	 * with schema name S it reads "S:SAS Target Ports:1.4.0".
	 */
	private static final String CPV_INSTANCEID = JServerProperties
			.getSchemaName()
			+ ":"
			+ CPV_REGISTEREDNAME
			+ ":"
			+ CPV_REGISTEREDVERSION;

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public SASTargetPorts14RegisteredProfileProvider() {
		super("SELSARIO_SASTargetPorts14RegisteredProfile",
				CPV_INSTANCEID, CPV_REGISTEREDNAME, CPV_REGISTEREDORG,
				CPV_REGISTEREDVERSION, CPV_ADVERTISETYPES, CPV_CAPTION,
				CPV_CAPTION, CPV_CAPTION, null, true);
	}

}
