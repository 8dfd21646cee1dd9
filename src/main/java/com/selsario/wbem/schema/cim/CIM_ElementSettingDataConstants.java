package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ElementSettingData
 */
public class CIM_ElementSettingDataConstants {
   /** Class CIM_ElementSettingData class name */
   public static final String CCN_NAME = "CIM_ElementSettingData";

}
