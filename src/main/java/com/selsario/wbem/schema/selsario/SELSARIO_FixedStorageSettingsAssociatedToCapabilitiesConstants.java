package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_StorageSettingsAssociatedToCapabilitiesConstants;

public class SELSARIO_FixedStorageSettingsAssociatedToCapabilitiesConstants extends CIM_StorageSettingsAssociatedToCapabilitiesConstants
{
    public static final String CCN_NAME                   = "SELSARIO_FixedStorageSettingsAssociatedToCapabilities";
    /**
     * Dependent resolves to SELSARIO_FixedStorageSetting. Antecedent is the literal
     * SELSARIO_StorageCapabilities. DefaultSetting is a property of the association itself, not of
     * either end.
     */
    public static final String CCN_DEPENDENT              = SELSARIO_FixedStorageSettingConstants.CCN_NAME;
    public static final String CCN_ANTECEDENT             = "SELSARIO_StorageCapabilities";
    
    public static final String CPN_ANTECEDENT             = "Antecedent";
    public static final String CPN_DEPENDENT              = "Dependent";
    public static final String CPN_DEFAULTSETTING         = "DefaultSetting";
}
