package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

public class SELSARIO_InterfaceSettingsOfIPEndpointConstants extends
		CIM_ElementSettingDataConstants
{
	public final static String CCN_NAME = "SELSARIO_InterfaceSettingsOfIPEndpoint";

	/**
	 * Shares both end classes with SELSARIO_IPToNASIPInterfaceSetting. Choose between the two by
	 * CCN_NAME, not by end class.
	 */
	public final static String CCN_SETTINGDATA = "SELSARIO_NASIPInterfaceSetting";
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_IPProtocolEndpoint";

	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
	public final static String CPN_SETTINGDATA = "SettingData";
}
