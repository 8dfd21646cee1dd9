/*
 * Names an association whose two ends, CCN_SAMEELEMENT and CCN_SYSTEMELEMENT, both hold
 * CIM_ManagedElementConstants.CCN_NAME, so only the CPN_ strings tell them apart.
 */
package com.selsario.wbem.schema.cim;

public class CIM_LogicalIdentityConstants
{

  public static final String CCN_NAME = "CIM_LogicalIdentity";
  public static final String CCN_SAMEELEMENT = "CIM_ManagedElement";
  public static final String CCN_SYSTEMELEMENT = "CIM_ManagedElement";
  public static final String CPN_SYSTEMELEMENT = "SystemElement";
  public static final String CPN_SAMEELEMENT = "SameElement";
}
