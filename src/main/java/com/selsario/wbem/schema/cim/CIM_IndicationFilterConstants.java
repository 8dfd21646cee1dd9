/*
 * Extends CIM_ManagedElementConstants; read CCN_NAME through this class for this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IndicationFilterConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_IndicationFilter";
}
