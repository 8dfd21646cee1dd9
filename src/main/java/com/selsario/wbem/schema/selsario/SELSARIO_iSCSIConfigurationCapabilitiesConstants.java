/*
 * Holds exact string names for the SELSARIO_iSCSIConfigurationCapabilities class, its properties
 * and its CreateGoalSettings method. Each field is a compile-time constant, so callers copy its
 * value in and must be recompiled when it changes.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_iSCSIConfigurationCapabilitiesConstants;

public class SELSARIO_iSCSIConfigurationCapabilitiesConstants extends CIM_iSCSIConfigurationCapabilitiesConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIConfigurationCapabilities";

	public final static String CPN_INSTANCEID = "InstanceID";

	public final static String CPN_ELEMENTNAME = "ElementName";

	public final static String CPN_ISCSIPROTOCOLENDPOINTCREATIONSUPPORTED = "iSCSIProtocolEndpointCreationSupported";

	public final static String CPN_IDENTIFIERSELECTIONSUPPORTED = "IdentifierSelectionSupported";

	public final static String CPN_ISCSINODECREATIONSUPPORTED = "iSCSINodeCreationSupported";

	/**
	 * The same three strings appear in SELSARIO_iSCSICapabilitiesConstants as separate literals,
	 * so editing one leaves the other unchanged.
	 */
	public final static String CMN_CREATEGOALSETTINGS = "CreateGoalSettings";
	public final static String CAN_CREATEGOALSETTINGS_TEMPLATEGOALSETTINGS = "TemplateGoalSettings";
	public final static String CAN_CREATEGOALSETTINGS_SUPPORTEDGOALSETTINGS = "SupportedGoalSettings";
}
