package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * SELSARIO_Software is the Antecedent and the FSPerformance14 registered profile the Dependent.
 * CCN_DEPENDENT copies that profile's CCN_NAME.
 */
public class SELSARIO_FSPerformance14ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSPerformance14ElementSoftwareIdentity";
	// CIMReferencedClassName
	public final static String CCN_DEPENDENT = "SELSARIO_FSPerformance14RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_ANTECEDENT = "SELSARIO_Software";
	// CIMReferencePropertyName
	public final static String CPN_ANTECEDENT = "Antecedent";
	// CIMReferencePropertyName
	public final static String CPN_DEPENDENT = "Dependent";
}
