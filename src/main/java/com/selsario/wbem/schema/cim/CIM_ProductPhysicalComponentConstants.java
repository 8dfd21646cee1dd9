/*
 * Its CCN_NAME hides the one inherited from CIM_ComponentConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ProductPhysicalComponentConstants extends CIM_ComponentConstants
{

  public static final String CCN_NAME = "CIM_ProductPhysicalComponent";
}
