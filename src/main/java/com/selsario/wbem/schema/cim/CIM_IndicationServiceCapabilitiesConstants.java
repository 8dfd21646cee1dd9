/*
 * Reading CCN_NAME through this class yields its own, not CIM_CapabilitiesConstants'.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IndicationServiceCapabilitiesConstants extends CIM_CapabilitiesConstants
{

  public static final String CCN_NAME = "CIM_IndicationServiceCapabilities";
}
