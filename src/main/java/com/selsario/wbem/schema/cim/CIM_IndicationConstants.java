/*
 * Extends no constants class; CCN_NAME is its only declared member.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IndicationConstants
{

  public static final String CCN_NAME = "CIM_Indication";
}
