package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedStoragePoolConstants;

public class SELSARIO_HostedPrimordialPoolConstants extends CIM_HostedStoragePoolConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedPrimordialPool";

	/**
	 * Has the same antecedent as SELSARIO_HostedConcretePool, so only the part class tells the two
	 * associations apart.
	 */
	public final static String CCN_PARTCOMPONENT = "SELSARIO_PrimordialStoragePool";
	public final static String CCN_GROUPCOMPONENT = "SELSARIO_Array";

	public final static String CPN_GROUPCOMPONENT = "GroupComponent";
	public final static String CPN_PARTCOMPONENT = "PartComponent";
}
