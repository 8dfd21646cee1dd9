/*
 * Adds only a CCN_NAME that hides the inherited one; all property names come from
 * CIM_ManagedElementConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_OrganizationalEntityConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_OrganizationalEntity";
}
