/*
 * CCN_NAME read through this class yields its own, not CIM_ComponentConstants'.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ProductSoftwareComponentConstants extends CIM_ComponentConstants
{

  public static final String CCN_NAME = "CIM_ProductSoftwareComponent";
}
