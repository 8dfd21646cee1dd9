/*
 * Its CCN_NAME hides CIM_ProtocolEndpointConstants.CCN_NAME, so qualify it by class.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IPProtocolEndpointConstants extends CIM_ProtocolEndpointConstants
{

  public static final String CCN_NAME = "CIM_IPProtocolEndpoint";
}
