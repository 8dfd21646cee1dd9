/*
 * Describes the Simple Identity Management 1.6.0 registered profile as fixed constants and passes
 * them to the registered profile base class, which builds and serves the instance; nothing here
 * changes afterwards.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class SimpleIdManagement16RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {

	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = { new UnsignedInteger16(
			3)
	};
	private static final String CPV_REGISTEREDNAME = "Simple Identity Management";
	private static final String CPV_REGISTEREDVERSION = "1.6.0";
	private static final String CPV_CAPTION = "SNIA:Simple Identity Management";
	/**
	 * Evaluated once at class load from the schema name JServerProperties returns then; with
	 * schema name S it reads "S:Simple Identity Management:1.6.0".
	 */
	private static final String CPV_INSTANCEID = JServerProperties
			.getSchemaName()
			+ ":"
			+ CPV_REGISTEREDNAME
			+ ":"
			+ CPV_REGISTEREDVERSION;

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public SimpleIdManagement16RegisteredProfileProvider() {
		// The caption string fills three consecutive slots of the base constructor.
		super("SELSARIO_SimpleIdManagement16RegisteredProfile",
				CPV_INSTANCEID, CPV_REGISTEREDNAME, CPV_REGISTEREDORG,
				CPV_REGISTEREDVERSION, CPV_ADVERTISETYPES, CPV_CAPTION,
				CPV_CAPTION, CPV_CAPTION, null, true);
	}

}
