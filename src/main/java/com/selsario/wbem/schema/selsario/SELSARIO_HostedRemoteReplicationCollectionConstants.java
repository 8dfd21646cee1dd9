/*
 * Names the SELSARIO_HostedRemoteReplicationCollection association, which places a
 * SELSARIO_RemoteReplicationCollection under the SELSARIO_Array that hosts it, and gives the two
 * reference property names for reaching either end.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedCollectionConstants;

public class SELSARIO_HostedRemoteReplicationCollectionConstants extends CIM_HostedCollectionConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedRemoteReplicationCollection";

	public final static String CCN_DEPENDENT = "SELSARIO_RemoteReplicationCollection";
	public final static String CCN_ANTECEDENT = "SELSARIO_Array";

	public final static String CPN_ANTECEDENT = "Antecedent";
	public final static String CPN_DEPENDENT = "Dependent";
}
