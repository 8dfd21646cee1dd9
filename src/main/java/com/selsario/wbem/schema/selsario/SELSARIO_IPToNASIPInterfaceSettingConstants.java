package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

public class SELSARIO_IPToNASIPInterfaceSettingConstants extends
		CIM_ElementSettingDataConstants
{
	public final static String CCN_NAME = "SELSARIO_IPToNASIPInterfaceSetting";

	/**
	 * Has the same setting and element classes as SELSARIO_InterfaceSettingsOfIPEndpoint, so only
	 * CCN_NAME distinguishes the two associations.
	 */
	public final static String CCN_SETTINGDATA = "SELSARIO_NASIPInterfaceSetting";
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_IPProtocolEndpoint";

	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
	public final static String CPN_SETTINGDATA = "SettingData";
}
