package com.selsario.wbem.schema.cim;

/**
 * CIM_LogicalDevice lies between CIM_EnabledLogicalElement and this class in the schema. No
 * constants class exists for it here, so this one extends CIM_EnabledLogicalElementConstants
 * directly.
 */
public class CIM_MediaAccessDeviceConstants extends CIM_EnabledLogicalElementConstants
{

  public static final String CCN_NAME = "CIM_MediaAccessDevice";
}
