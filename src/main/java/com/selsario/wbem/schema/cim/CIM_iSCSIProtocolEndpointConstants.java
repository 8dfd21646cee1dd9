package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_iSCSIProtocolEndpoint
 */
public class CIM_iSCSIProtocolEndpointConstants extends CIM_SCSIProtocolEndpointConstants {
   /** Class CIM_iSCSIProtocolEndpoint class name */
   public static final String CCN_NAME = "CIM_iSCSIProtocolEndpoint";

}
