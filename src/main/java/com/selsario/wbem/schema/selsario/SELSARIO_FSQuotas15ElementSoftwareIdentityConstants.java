package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * SELSARIO_Software is the Antecedent and the FSQuotas15 registered profile the Dependent.
 * CCN_DEPENDENT copies that profile's CCN_NAME.
 */
public class SELSARIO_FSQuotas15ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSQuotas15ElementSoftwareIdentity";
	// CIMReferencedClassName
	public final static String CCN_DEPENDENT = "SELSARIO_FSQuotas15RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_ANTECEDENT = "SELSARIO_Software";
	// CIMReferencePropertyName
	public final static String CPN_ANTECEDENT = "Antecedent";
	// CIMReferencePropertyName
	public final static String CPN_DEPENDENT = "Dependent";
}
