/*
 * Publishes a registered profile by handing fixed constants to the registered-profile base:
 * identity, name, organization, version, advertise types and a caption passed three times.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class CopyServices15RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {
	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = new UnsignedInteger16[] { new UnsignedInteger16(
			3)};

	private static final String CPV_REGISTEREDNAME = "Copy Services";

	private static final String CPV_REGISTEREDVERSION = "1.5.0";

	private static final String CPV_CAPTION = "SNIA:" + CPV_REGISTEREDNAME;

	/**
	 * Computed once at class load from the registered name, not the caption; with schema name X it
	 * becomes X:Copy Services:1.5.0.
	 */
	private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":" + CPV_REGISTEREDNAME
			+ ":" + CPV_REGISTEREDVERSION;

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public CopyServices15RegisteredProfileProvider() {
		super("SELSARIO_CopyServices15RegisteredProfile",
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
}
