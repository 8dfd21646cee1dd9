package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Associates the FSQuotas15 profile, as ManagedElement, with SELSARIO_SMI16Profile as
 * ConformantStandard. These names repeat each profile class's CCN_NAME.
 */
public class SELSARIO_FSQuotas15RegisteredProfileConformsToSMIS16Constants
		extends CIM_ElementConformsToProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSQuotas15RegisteredProfileConformsToSMIS16";
	// CIMReferencedClassName
	public final static String CCN_MANAGEDELEMENT = "SELSARIO_FSQuotas15RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";
	// CIMReferencePropertyName
	public final static String CPN_CONFORMANTSTANDARD = "ConformantStandard";
	// CIMReferencePropertyName
	public final static String CPN_MANAGEDELEMENT = "ManagedElement";
}
