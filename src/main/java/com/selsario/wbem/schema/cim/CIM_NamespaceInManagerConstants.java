/*
 * Names the association linking a namespace to an object manager; CCN_DEPENDENT and CCN_ANTECEDENT
 * equal the CCN_NAME values of CIM_NamespaceConstants and CIM_ObjectManagerConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_NamespaceInManagerConstants extends CIM_HostedDependencyConstants
{

  public static final String CCN_NAME = "CIM_NamespaceInManager";
  public static final String CCN_DEPENDENT = "CIM_Namespace";
  public static final String CCN_ANTECEDENT = "CIM_ObjectManager";
  public static final String CPN_ANTECEDENT = "Antecedent";
  public static final String CPN_DEPENDENT = "Dependent";

  public CIM_NamespaceInManagerConstants()
  {
  }
}
