/*
 * Extends CIM_ManagedElementConstants; CCN_NAME read through this class gives this name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ProductConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_Product";
}
