/*
 * Names the association in which the FSQuotas15 registered profile is the Dependent and
 * SELSARIO_Array16RegisteredProfile is the Antecedent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Each CCN_ field names the class found through the CPN_ reference property that shares its
 * suffix.
 */
public class SELSARIO_FSQuotas15ReferencesArray16Constants extends CIM_ReferencedProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSQuotas15ReferencesArray16";
	// CIMReferencedClassName
	public final static String CCN_DEPENDENT = "SELSARIO_FSQuotas15RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";
	// CIMReferencePropertyName
	public final static String CPN_ANTECEDENT = "Antecedent";
	// CIMReferencePropertyName
	public final static String CPN_DEPENDENT = "Dependent";
}
