/*
 * Names the association in which the FCTargetPorts14 registered profile is the Dependent and
 * SELSARIO_Array16RegisteredProfile is the Antecedent.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * CCN_ANTECEDENT goes with CPN_ANTECEDENT, and CCN_DEPENDENT goes with CPN_DEPENDENT.
 */
public class SELSARIO_FCTargetPorts14ReferencesArray16Constants extends CIM_ReferencedProfileConstants {
	// CIMClassName
	public final static String CCN_NAME = "SELSARIO_FCTargetPorts14ReferencesArray16";
	// CIMReferencedClassName
	public final static String CCN_DEPENDENT = "SELSARIO_FCTargetPorts14RegisteredProfile";
	// CIMReferencedClassName
	public final static String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";
	// CIMReferencePropertyName
	public final static String CPN_ANTECEDENT = "Antecedent";
	// CIMReferencePropertyName
	public final static String CPN_DEPENDENT = "Dependent";
}
