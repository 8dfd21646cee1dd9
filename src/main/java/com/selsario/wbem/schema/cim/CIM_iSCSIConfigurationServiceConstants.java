package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_iSCSIConfigurationService
 */
public class CIM_iSCSIConfigurationServiceConstants extends CIM_ServiceConstants {
   /** Class CIM_iSCSIConfigurationService class name */
   public static final String CCN_NAME = "CIM_iSCSIConfigurationService";

}
