/*
 * Its CCN_NAME hides the constant declared in CIM_ServiceConstants and its ancestors.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IndicationServiceConstants extends CIM_ServiceConstants
{

  public static final String CCN_NAME = "CIM_IndicationService";
}
