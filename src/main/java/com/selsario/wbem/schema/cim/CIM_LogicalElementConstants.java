/*
 * Only hides CCN_NAME; CIM_JobConstants inherits the managed-element names through this class.
 */
package com.selsario.wbem.schema.cim;

public class CIM_LogicalElementConstants extends CIM_ManagedSystemElementConstants
{

  public static final String CCN_NAME = "CIM_LogicalElement";
}
