/*
 * Standalone holder of one class name constant; it extends no constants class.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InitiatorTargetLogicalUnitPathConstants
{

  public static final String CCN_NAME = "CIM_InitiatorTargetLogicalUnitPath";
}
