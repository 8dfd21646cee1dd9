package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SystemSpecificCollectionConstants;

/**
 * A collection keyed by InstanceID; it appears as the Antecedent in
 * SELSARIO_iSCSIPortalGroupDependency.
 */
public class SELSARIO_iSCSIPortalGroupConstants extends CIM_SystemSpecificCollectionConstants
{
	public final static String CCN_NAME = "SELSARIO_iSCSIPortalGroup";

	public final static String CPN_INSTANCEID = "InstanceID";

	public final static String CPN_ELEMENTNAME = "ElementName";

	public final static String CPN_DESCRIPTION = "Description";
}
