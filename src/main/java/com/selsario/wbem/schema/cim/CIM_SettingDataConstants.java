package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_SettingData
 */
public class CIM_SettingDataConstants extends CIM_ManagedElementConstants {
   /** Class CIM_SettingData class name */
   public static final String CCN_NAME = "CIM_SettingData";

}
