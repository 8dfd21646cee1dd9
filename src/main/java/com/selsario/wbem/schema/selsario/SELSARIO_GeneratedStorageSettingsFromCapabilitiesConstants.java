/*
 * Names the association that links a SELSARIO_StorageCapabilities antecedent to a
 * SELSARIO_GeneratedStorageSetting dependent, along with its two reference property names and
 * DefaultSetting.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_StorageSettingsGeneratedFromCapabilitiesConstants;

public class SELSARIO_GeneratedStorageSettingsFromCapabilitiesConstants extends
		CIM_StorageSettingsGeneratedFromCapabilitiesConstants
{
	public final static String CCN_NAME = "SELSARIO_GeneratedStorageSettingsFromCapabilities";

	/**
	 * Must equal SELSARIO_GeneratedStorageSettingConstants.CCN_NAME. Keep the two strings in step
	 * when either is renamed.
	 */
	public final static String CCN_DEPENDENT = "SELSARIO_GeneratedStorageSetting";
	public final static String CCN_ANTECEDENT = "SELSARIO_StorageCapabilities";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
	/**
	 * DefaultSetting is the only property here that does not name one of the two ends.
	 */
	public final static String CPN_DEFAULTSETTING = "DefaultSetting";
}
