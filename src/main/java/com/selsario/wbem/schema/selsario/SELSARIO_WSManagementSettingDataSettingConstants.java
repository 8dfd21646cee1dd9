/*
 * Names the association linking the setting data class to the protocol service class; its two end
 * values must stay equal to those classes' CCN_NAME constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

public class SELSARIO_WSManagementSettingDataSettingConstants extends CIM_ElementSettingDataConstants {

	public SELSARIO_WSManagementSettingDataSettingConstants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_WSManagementSettingDataSetting";
	public static final String	CCN_SETTINGDATA = "SELSARIO_WSManagementSettingData";
	public static final String	CCN_MANAGEDELEMENT = "SELSARIO_WSManagementProtocolService";

	public static final String	CPN_MANAGEDELEMENT = "ManagedElement";
	public static final String	CPN_SETTINGDATA = "SettingData";
}
