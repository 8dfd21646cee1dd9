/*
 * Names the dependency in which SELSARIO_iSCSIPortalGroup is the Antecedent and
 * SELSARIO_iSCSIProtocolEndpoint is the Dependent. The CCN_ fields give the class at each end, and
 * the CPN_ fields name the reference properties.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ConcreteDependencyConstants;

public class SELSARIO_iSCSIPortalGroupDependencyConstants extends CIM_ConcreteDependencyConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIPortalGroupDependency";

	public final static String CCN_DEPENDENT = "SELSARIO_iSCSIProtocolEndpoint";
	public final static String CCN_ANTECEDENT = "SELSARIO_iSCSIPortalGroup";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
