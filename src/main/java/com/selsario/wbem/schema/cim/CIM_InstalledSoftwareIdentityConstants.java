/*
 * Extends no constants class here, so only its own CCN_NAME is declared.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InstalledSoftwareIdentityConstants
{

  public static final String CCN_NAME = "CIM_InstalledSoftwareIdentity";
}
