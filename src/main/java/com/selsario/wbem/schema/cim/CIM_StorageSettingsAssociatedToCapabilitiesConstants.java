package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_StorageSettingsAssociatedToCapabilities
 */
public class CIM_StorageSettingsAssociatedToCapabilitiesConstants extends CIM_SettingAssociatedToCapabilitiesConstants {
   /** Class CIM_StorageSettingsAssociatedToCapabilities class name */
   public static final String CCN_NAME = "CIM_StorageSettingsAssociatedToCapabilities";

}
