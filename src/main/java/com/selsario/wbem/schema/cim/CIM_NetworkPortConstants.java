package com.selsario.wbem.schema.cim;

/**
 * CIM_LogicalPort and CIM_LogicalDevice lie between CIM_EnabledLogicalElement and this class in the
 * schema. No constants class exists for them here, so this one extends
 * CIM_EnabledLogicalElementConstants directly.
 */
public class CIM_NetworkPortConstants extends CIM_EnabledLogicalElementConstants
{

  public static final String CCN_NAME = "CIM_NetworkPort";
}
