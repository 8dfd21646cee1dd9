/*
 * Names the SELSARIO_InstalledArraySoftware association, which ties SELSARIO_ArraySoftware to the
 * SELSARIO_Array it belongs to, plus its System and InstalledSoftware reference names.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_InstalledSoftwareIdentityConstants;

public class SELSARIO_InstalledArraySoftwareConstants extends
		CIM_InstalledSoftwareIdentityConstants
{
	public final static String CCN_NAME = "SELSARIO_InstalledArraySoftware";

	public final static String CCN_INSTALLEDSOFTWARE = "SELSARIO_ArraySoftware";
	public final static String CCN_SYSTEM = "SELSARIO_Array";

	public final static String CPN_SYSTEM = "System";
	public final static String CPN_INSTALLEDSOFTWARE = "InstalledSoftware";
}
