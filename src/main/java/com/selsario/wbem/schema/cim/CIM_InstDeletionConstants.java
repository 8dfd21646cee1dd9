/*
 * Declares one class name whose CCN_NAME hides the field inherited from
 * CIM_InstIndicationConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InstDeletionConstants extends CIM_InstIndicationConstants
{

  public static final String CCN_NAME = "CIM_InstDeletion";

  public CIM_InstDeletionConstants()
  {
  }
}
