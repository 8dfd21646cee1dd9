/*
 * Names the association that ties the e-mail indication handler adapter to its setting data. It
 * does this through the exact CCN_NAME strings of those two constants classes.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSettingDataConstants;

/**
 * Each CCN_ field names the class reached through the CPN_ reference property with the same
 * suffix.
 */
public class SELSARIO_EMailIndicationHandlerSettingDataSettingConstants extends CIM_ElementSettingDataConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_EMailIndicationHandlerSettingDataSetting";
	// CIMReferencedClassName
	public final static String CCN_SETTINGDATA = "SELSARIO_EMailIndicationHandlerSettingData";
	// CIMReferencedClassName
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_EMailIndicationHandlerAdapter";
	// CIMReferencePropertyName
	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
	// CIMReferencePropertyName
	public final static String CPN_SETTINGDATA = "SettingData";
}
