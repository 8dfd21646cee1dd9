package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_SystemDevice
 *
 * CIM_SystemComponent lies between CIM_Component and this class in the schema. No constants class
 * exists for it here, so this one extends CIM_ComponentConstants directly.
 */
public class CIM_SystemDeviceConstants extends CIM_ComponentConstants {
   /** Class CIM_SystemDevice class name */
   public static final String CCN_NAME = "CIM_SystemDevice";

}
