package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_StorageSetting
 */
public class CIM_StorageSettingConstants extends CIM_SettingDataConstants {
   /** Class CIM_StorageSetting class name */
   public static final String CCN_NAME = "CIM_StorageSetting";

}
