package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SettingDataConstants;

/**
 * Property names for SELSARIO_EMailIndicationHandlerSettingData. The smtp and email names start
 * lowercase, unlike InstanceID; keep each spelling exactly as the class defines it.
 */
public class SELSARIO_EMailIndicationHandlerSettingDataConstants extends CIM_SettingDataConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_EMailIndicationHandlerSettingData";
	// CIMPropertyName
	public final static String CPN_INSTANCEID = "InstanceID";
	// CIMPropertyName
	public final static String CPN_ELEMENTNAME = "ElementName";
	// CIMPropertyName
	public final static String CPN_SMTPUSERNAME = "smtpUsername";
	// CIMPropertyName
	public final static String CPN_SMTPPASSWORD = "smtpPassword";
	// CIMPropertyName
	public final static String CPN_PROTOCOL = "protocol";
	// CIMPropertyName
	public final static String CPN_SMTPHOST = "smtpHost";
	// CIMPropertyName
	public final static String CPN_SMTPPORT = "smtpPort";
	// CIMPropertyName
	public final static String CPN_EMAILFROM = "emailFrom";
	// CIMPropertyName
	public final static String CPN_EMAILSUBJECT = "emailSubject";
}
