/*
 * Extends CIM_ViewConstants; qualify CCN_NAME by this class to get this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_LogicalDeviceViewConstants extends CIM_ViewConstants
{

  public static final String CCN_NAME = "CIM_LogicalDeviceView";
}
