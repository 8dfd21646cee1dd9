/*
 * Names the SELSARIO_JSR48POMASettingData class and five of its properties, from InstanceID to
 * KeyStorePassword, as string constants extending the CIM setting data constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

/**
 * CCN_NAME must equal CCN_SETTINGDATA in SELSARIO_JSR48POMASettingDataSettingConstants, which
 * names this class as the SettingData end; the two are separate literals.
 */
public class SELSARIO_JSR48POMASettingDataConstants extends CIM_SettingDataConstants
{
    // CCN_NAME
    public static final String CCN_NAME = "SELSARIO_JSR48POMASettingData";
    
    // InstanceID property name
    public static final String CPN_INSTANCEID = "InstanceID";

    // ElementName property name
    public static final String CPN_ELEMENTNAME = "ElementName";
    
    // ProviderAuthenticationEnabled property
    public static final String CPN_PROVIDERAUTHENTICATIONENABLED = "ProviderAuthenticationEnabled";
    
    // KeyStoreFile property
    public static final String CPN_KEYSTOREFILE = "KeyStoreFile";
    
    // KeyStorePassword property
    public static final String CPN_KEYSTOREPASSWORD = "KeyStorePassword";
}
