/*
 * Names the association in which the FSPerformance14 registered profile is the Dependent and
 * SELSARIO_SelfNAS16RegisteredProfile is the Antecedent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * CCN_DEPENDENT must stay equal to the profile's CCN_NAME. Each CCN_ field pairs with the CPN_
 * reference property of the same suffix.
 */
public class SELSARIO_FSPerformance14ReferencesSelfNAS16Constants extends CIM_ReferencedProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FSPerformance14ReferencesSelfNAS16";
	// CIMReferencedClassName
	public final static String CCN_DEPENDENT = "SELSARIO_FSPerformance14RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_ANTECEDENT = "SELSARIO_SelfNAS16RegisteredProfile";
	// CIMReferencePropertyName
	public final static String CPN_ANTECEDENT = "Antecedent";
	// CIMReferencePropertyName
	public final static String CPN_DEPENDENT = "Dependent";
}
