/*
 * Names a membership association and its two ends without a superclass; CCN_MEMBER equals
 * CIM_ManagedElementConstants.CCN_NAME.
 */
package com.selsario.wbem.schema.cim;

public class CIM_MemberOfCollectionConstants
{

  public static final String CCN_NAME = "CIM_MemberOfCollection";
  public static final String CCN_MEMBER = "CIM_ManagedElement";
  public static final String CCN_COLLECTION = "CIM_Collection";
  public static final String CPN_COLLECTION = "Collection";
  public static final String CPN_MEMBER = "Member";
}
