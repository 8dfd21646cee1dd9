/*
 * Names a referenced-profile association whose Dependent is the iSCSI target ports registered
 * profile and whose Antecedent is another registered profile class, plus the two role property
 * names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

public class SELSARIO_iSCSITargetPorts16ReferencesArray16Constants extends CIM_ReferencedProfileConstants {

	public SELSARIO_iSCSITargetPorts16ReferencesArray16Constants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_iSCSITargetPorts16ReferencesArray16";
	public static final String	CCN_DEPENDENT = "SELSARIO_iSCSITargetPorts16RegisteredProfile";
	public static final String	CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";

	public static final String	CPN_ANTECEDENT = "Antecedent";
	public static final String	CPN_DEPENDENT = "Dependent";
}
