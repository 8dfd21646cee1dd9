/*
 * Extends CIM_ManagedElementConstants; qualify CCN_NAME by this class to get this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IdentityConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_Identity";
}
