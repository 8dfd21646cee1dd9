package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_HostedStoragePool
 *
 * CIM_SystemComponent lies between CIM_Component and this class in the schema. No constants class
 * exists for it here, so this one extends CIM_ComponentConstants directly.
 */
public class CIM_HostedStoragePoolConstants extends CIM_ComponentConstants {
   /** Class CIM_HostedStoragePool class name */
   public static final String CCN_NAME = "CIM_HostedStoragePool";

}
