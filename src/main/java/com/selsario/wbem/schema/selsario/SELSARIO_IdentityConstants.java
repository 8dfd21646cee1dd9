/*
 * Names the SELSARIO_Identity class and its two properties, InstanceID and CurrentlyAuthenticated,
 * as string constants.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IdentityConstants;

public class SELSARIO_IdentityConstants extends CIM_IdentityConstants
{
	public final static String CCN_NAME = "SELSARIO_Identity";

	public final static String CPN_INSTANCEID = "InstanceID";
	public final static String CPN_CURRENTLYAUTHENTICATED = "CurrentlyAuthenticated";
}
