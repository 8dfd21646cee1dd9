/*
 * Names the SELSARIO_HostedSHIDCollection association, which hangs a
 * SELSARIO_StorageHardwareIDCollection off a SELSARIO_Array, plus the two reference property names
 * used to walk it.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedCollectionConstants;

public class SELSARIO_HostedSHIDCollectionConstants extends CIM_HostedCollectionConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedSHIDCollection";

	public final static String CCN_DEPENDENT = "SELSARIO_StorageHardwareIDCollection";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
