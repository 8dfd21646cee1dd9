/*
 * Declares only a class name, so all of its property names come from CIM_InstIndicationConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InstReadConstants extends CIM_InstIndicationConstants
{

  public static final String CCN_NAME = "CIM_InstRead";
}
