/*
 * Its CCN_NAME hides the one from CIM_ServiceAccessPointConstants and its ancestors.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ProtocolEndpointConstants extends CIM_ServiceAccessPointConstants
{

  public static final String CCN_NAME = "CIM_ProtocolEndpoint";
}
