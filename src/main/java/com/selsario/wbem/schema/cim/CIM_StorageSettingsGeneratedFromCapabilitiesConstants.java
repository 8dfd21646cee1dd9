package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_StorageSettingsGeneratedFromCapabilities
 */
public class CIM_StorageSettingsGeneratedFromCapabilitiesConstants extends CIM_SettingAssociatedToCapabilitiesConstants {
   /** Class CIM_StorageSettingsGeneratedFromCapabilities class name */
   public static final String CCN_NAME = "CIM_StorageSettingsGeneratedFromCapabilities";

}
