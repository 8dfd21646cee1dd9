package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_iSCSICapabilitiesConstants;

/**
 * Names for the SELSARIO_iSCSICapabilities class, its properties and its CreateGoalSettings method.
 * Each value must match the schema spelling exactly, or property and method lookups miss.
 */
public class SELSARIO_iSCSICapabilitiesConstants extends CIM_iSCSICapabilitiesConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSICapabilities";

	public final static String CPN_INSTANCEID = "InstanceID";

	public final static String CPN_ELEMENTNAME = "ElementName";

	public final static String CPN_MINIMUMSPECIFICATIONVERSIONSUPPORTED = "MinimumSpecificationVersionSupported";

	public final static String CPN_MAXIMUMSPECIFICATIONVERSIONSUPPORTED = "MaximumSpecificationVersionSupported";

	public final static String CPN_AUTHENTICATIONMETHODSSUPPORTED = "AuthenticationMethodsSupported";

	public final static String CPN_SUPPORTEDFEATURES = "SupportedFeatures";

	public final static String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
	/**
	 * Argument names belong to the method named just above them.
	 */
	public final static String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
	public final static String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
