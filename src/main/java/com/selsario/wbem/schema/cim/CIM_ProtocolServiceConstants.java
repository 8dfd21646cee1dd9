/*
 * Its CCN_NAME hides CIM_ServiceConstants.CCN_NAME, so qualify it by class.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ProtocolServiceConstants extends CIM_ServiceConstants
{

  public static final String CCN_NAME = "CIM_ProtocolService";
}
