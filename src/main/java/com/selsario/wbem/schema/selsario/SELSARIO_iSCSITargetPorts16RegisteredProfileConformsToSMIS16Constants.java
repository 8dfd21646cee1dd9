/*
 * Names the association recording that the registered profile conforms to a standard profile
 * class; CCN_MANAGEDELEMENT and CCN_CONFORMANTSTANDARD give the end classes, and the CPN_ pair
 * gives the matching role property names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

public class SELSARIO_iSCSITargetPorts16RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants {

	public SELSARIO_iSCSITargetPorts16RegisteredProfileConformsToSMIS16Constants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_iSCSITargetPorts16RegisteredProfileConformsToSMIS16";
	public static final String	CCN_MANAGEDELEMENT = "SELSARIO_iSCSITargetPorts16RegisteredProfile";
	public static final String	CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";

	public static final String	CPN_CONFORMANTSTANDARD = "ConformantStandard";
	public static final String	CPN_MANAGEDELEMENT = "ManagedElement";
}
