/*
 * Names a setting data class, one of its methods and that method's sole argument; another
 * association class reuses this class name as an end.
 */
package com.selsario.wbem.schema.selsario;

public class SELSARIO_WSManagementSettingDataConstants extends SELSARIO_ProtocolServiceSettingDataConstants {

	public SELSARIO_WSManagementSettingDataConstants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_WSManagementSettingData";
	public static final String	CMN_SETENABLEDCIPHERSUITES = "SetEnabledCipherSuites";
	public static final String	CAN_SETENABLEDCIPHERSUITES_CIPHERSUITES = "CipherSuites";
}
