/*
 * Its CCN_NAME hides CIM_IndicationConstants.CCN_NAME, so qualify it by class.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ProcessIndicationConstants extends CIM_IndicationConstants
{

  public static final String CCN_NAME = "CIM_ProcessIndication";
}
