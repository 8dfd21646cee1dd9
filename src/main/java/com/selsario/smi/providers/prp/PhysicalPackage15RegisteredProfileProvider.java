/*
 * Describes the Physical Package 1.5.0 registered profile as fixed constants and hands them all to
 * the registered profile base class, which serves the instance; this class keeps no per-instance
 * state.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class PhysicalPackage15RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {

	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = { new UnsignedInteger16(
			3)
	};
	private static final String CPV_REGISTEREDNAME = "Physical Package";
	private static final String CPV_REGISTEREDVERSION = "1.5.0";
	private static final String CPV_CAPTION = "SNIA:Physical Package";
	/**
	 * Computed once when the class loads, so it reflects the schema name JServerProperties returns
	 * at that moment; with schema name S it reads "S:Physical Package:1.5.0".
	 */
	private static final String CPV_INSTANCEID = JServerProperties
			.getSchemaName()
			+ ":"
			+ CPV_REGISTEREDNAME
			+ ":"
			+ CPV_REGISTEREDVERSION;

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public PhysicalPackage15RegisteredProfileProvider() {
		super("SELSARIO_PhysicalPackage15RegisteredProfile",
				CPV_INSTANCEID, CPV_REGISTEREDNAME, CPV_REGISTEREDORG,
				CPV_REGISTEREDVERSION, CPV_ADVERTISETYPES, CPV_CAPTION,
				CPV_CAPTION, CPV_CAPTION, null, true);
	}

}
