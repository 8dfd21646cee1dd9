package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Ties the FCTargetPorts14 registered profile, as ManagedElement, to SELSARIO_SMI16Profile as
 * ConformantStandard. Both class names repeat the profile classes' own CCN_NAME.
 */
public class SELSARIO_FCTargetPorts14RegisteredProfileConformsToSMIS16Constants
		extends CIM_ElementConformsToProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FCTargetPorts14RegisteredProfileConformsToSMIS16";
	// CIMReferencedClassName
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_FCTargetPorts14RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";
	// CIMReferencePropertyName
	public final static String CPN_CONFORMANTSTANDARD = "ConformantStandard";
	// CIMReferencePropertyName
	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
}
