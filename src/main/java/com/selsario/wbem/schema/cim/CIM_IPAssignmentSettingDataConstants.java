/*
 * Its CCN_NAME hides the one inherited from CIM_SettingDataConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IPAssignmentSettingDataConstants extends CIM_SettingDataConstants
{

  public static final String CCN_NAME = "CIM_IPAssignmentSettingData";
}
