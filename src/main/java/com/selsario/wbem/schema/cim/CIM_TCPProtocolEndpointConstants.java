package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_TCPProtocolEndpoint
 */
public class CIM_TCPProtocolEndpointConstants extends CIM_ProtocolEndpointConstants {
   /** Class CIM_TCPProtocolEndpoint class name */
   public static final String CCN_NAME = "CIM_TCPProtocolEndpoint";

}
