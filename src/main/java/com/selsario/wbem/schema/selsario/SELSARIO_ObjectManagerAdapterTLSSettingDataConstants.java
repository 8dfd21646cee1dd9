package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

/**
 * CIM names for SELSARIO_ObjectManagerAdapterTLSSettingData. CPN_ values are property names, CMN_ a
 * method name and CAN_ its parameter name. Each string must match the schema spelling exactly.
 */
public class SELSARIO_ObjectManagerAdapterTLSSettingDataConstants extends CIM_SettingDataConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManagerAdapterTLSSettingData";
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_MUTUALAUTHENTICATIONREQUIRED = "MutualAuthenticationRequired";
    public static final String CPN_KEYSTOREFILE = "KeyStoreFile";
    public static final String CPN_KEYSTOREPASSWORD = "KeyStorePassword";
    public static final String CPN_TRUSTSTOREFILE = "TrustStoreFile";
    public static final String CPN_SUPPORTEDCIPHERSUITES = "SupportedCipherSuites";
    public static final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
    public static final String CPN_DEFAULTCIPHERSUITES = "DefaultCipherSuites";
    /**
     * This method's single parameter is named by the CAN_ constant that follows.
     */
    public static final String CMN_SETENABLEDCIPHERSUITES = "SetEnabledCipherSuites";
    public static final String CAN_SETENABLEDCIPHERSUITES_CIPHERSUITES = "CipherSuites";
    public SELSARIO_ObjectManagerAdapterTLSSettingDataConstants() {
    }
}
