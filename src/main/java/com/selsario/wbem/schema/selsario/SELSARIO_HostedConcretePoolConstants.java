package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedStoragePoolConstants;

public class SELSARIO_HostedConcretePoolConstants extends CIM_HostedStoragePoolConstants
{
	public final static String CCN_NAME = "SELSARIO_HostedConcretePool";

	/**
	 * Differs from SELSARIO_HostedPrimordialPool only in the part class, since both hang off
	 * SELSARIO_Array.
	 */
	public final static String CCN_PARTCOMPONENT = "SELSARIO_ConcreteStoragePool";
	public final static String CCN_GROUPCOMPONENT = "SELSARIO_Array";

	public final static String CPN_GROUPCOMPONENT = "GroupComponent";
	public final static String CPN_PARTCOMPONENT = "PartComponent";
}
