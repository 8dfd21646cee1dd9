/*
 * Provides the names for SELSARIO_ProtocolServiceSettingData: ten property names, covering
 * identity, mutual authentication and host-name checking, key store and trust store, and three
 * cipher suite lists, plus the SetEnabledCipherSuites method and its single parameter.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

/**
 * Property, method and parameter names for SELSARIO_ProtocolServiceSettingData. The list matches
 * SELSARIO_ObjectManagerAdapterTLSSettingDataConstants, plus the ValidateCertHostName property.
 */
public class SELSARIO_ProtocolServiceSettingDataConstants extends CIM_SettingDataConstants {
    public static final String CCN_NAME = "SELSARIO_ProtocolServiceSettingData";
    public static final String CPN_INSTANCEID = "InstanceID";
    public static final String CPN_ELEMENTNAME = "ElementName";
    public static final String CPN_MUTUALAUTHENTICATIONREQUIRED = "MutualAuthenticationRequired";
    public static final String CPN_VALIDATECERTHOSTNAME = "ValidateCertHostName";
    public static final String CPN_KEYSTOREFILE = "KeyStoreFile";
    /**
     * Holds only the property name KeyStorePassword, not a password value.
     */
    public static final String CPN_KEYSTOREPASSWORD = "KeyStorePassword";
    public static final String CPN_TRUSTSTOREFILE = "TrustStoreFile";
    public static final String CPN_SUPPORTEDCIPHERSUITES = "SupportedCipherSuites";
    /**
     * Supported, Enabled and Default cipher suites are three separate property names; the method
     * named by CMN_SETENABLEDCIPHERSUITES is the only method constant in the class.
     */
    public static final String CPN_ENABLEDCIPHERSUITES = "EnabledCipherSuites";
    public static final String CPN_DEFAULTCIPHERSUITES = "DefaultCipherSuites";
    public static final String CMN_SETENABLEDCIPHERSUITES = "SetEnabledCipherSuites";
    public static final String CAN_SETENABLEDCIPHERSUITES_CIPHERSUITES = "CipherSuites";
    public SELSARIO_ProtocolServiceSettingDataConstants() {
    }
}
