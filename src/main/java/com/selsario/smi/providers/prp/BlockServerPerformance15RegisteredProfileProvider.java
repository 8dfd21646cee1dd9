/*
 * Publishes a registered profile by handing fixed constants to the registered-profile base:
 * identity, name, organization, version, advertise types and a caption passed three times.
 */
package com.selsario.smi.providers.prp;

import com.ws.wbem.jserver.JServerProperties;
import com.ws.wbem.jserver.profiles.common.BaseRegisteredProfileProvider;

import javax.cim.UnsignedInteger16;

public class BlockServerPerformance15RegisteredProfileProvider extends
		BaseRegisteredProfileProvider {
	private static final UnsignedInteger16[] CPV_ADVERTISETYPES = new UnsignedInteger16[] { new UnsignedInteger16(
			3)};

	private static final String CPV_CAPTION = "SNIA:BlockServerPerformance";

	private static final String CPV_REGISTEREDVERSION = "1.5.0";

	/**
	 * Computed once at class load; with schema name X it is X:SNIA:BlockServerPerformance:1.5.0,
	 * so it embeds the caption text, not the registered name.
	 */
	private static final String CPV_INSTANCEID = JServerProperties.getSchemaName() + ":"
			+ "SNIA:BlockServerPerformance" + ":"
			+ "1.5.0";

	private static final String CPV_REGISTEREDNAME = "Block Server Performance";

	private static final UnsignedInteger16 CPV_REGISTEREDORG = new UnsignedInteger16(
			11);

	public BlockServerPerformance15RegisteredProfileProvider() {
		super("SELSARIO_BlockServerPerformance15RegisteredProfile",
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
