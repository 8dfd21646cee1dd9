/*
 * Names the association tying a software class, as Antecedent, to the registered profile class as
 * Dependent; the dependent value must track the CCN_NAME of the registered profile constants
 * class.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

public class SELSARIO_iSCSITargetPorts16ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

	public SELSARIO_iSCSITargetPorts16ElementSoftwareIdentityConstants()
	{
	}

	public static final String	CCN_NAME = "SELSARIO_iSCSITargetPorts16ElementSoftwareIdentity";
	public static final String	CCN_DEPENDENT = "SELSARIO_iSCSITargetPorts16RegisteredProfile";
	public static final String	CCN_ANTECEDENT = "SELSARIO_Software";

	public static final String	CPN_ANTECEDENT = "Antecedent";
	public static final String	CPN_DEPENDENT = "Dependent";
}
