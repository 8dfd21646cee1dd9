package com.selsario.wbem.schema.cim;

/**
 * Redeclaring CCN_NAME hides any same-named field of CIM_ManagedElementConstants rather than
 * overriding it.
 */
public class CIM_CredentialConstants extends CIM_ManagedElementConstants {
//	Defines Credential information.
	public static final String CCN_NAME = "CIM_Credential";
	
//	The date on which this credential was issued.
	public static final String CPN_ISSUED = "Issued";
	
//	A timestamp indicating when this Credential expires.
	public static final String CPN_EXPIRES = "Expires";
}
