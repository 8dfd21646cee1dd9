package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Links SELSARIO_Software as Antecedent to the FCTargetPorts14 registered profile as Dependent.
 * CCN_DEPENDENT repeats that profile's CCN_NAME string.
 */
public class SELSARIO_FCTargetPorts14ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FCTargetPorts14ElementSoftwareIdentity";
	// CIMReferencedClassName
	public final static String CCN_DEPENDENT = "SELSARIO_FCTargetPorts14RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_ANTECEDENT = "SELSARIO_Software";
	// CIMReferencePropertyName
	public final static String CPN_ANTECEDENT = "Antecedent";
	// CIMReferencePropertyName
	public final static String CPN_DEPENDENT = "Dependent";
}
