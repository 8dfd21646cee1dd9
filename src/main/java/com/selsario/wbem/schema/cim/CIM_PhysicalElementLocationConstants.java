/*
 * Extends CIM_ElementLocationConstants; qualify CCN_NAME by this class for this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_PhysicalElementLocationConstants extends CIM_ElementLocationConstants
{

  public static final String CCN_NAME = "CIM_PhysicalElementLocation";
}
