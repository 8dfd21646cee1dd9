/*
 * Names a method-call indication class and four of its properties; the source-instance names come
 * through CIM_InstIndicationConstants by inheritance.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InstMethodCallConstants extends CIM_InstIndicationConstants
{

  public static final String CCN_NAME = "CIM_InstMethodCall";
  public static final String CPN_METHODNAME = "MethodName";
  public static final String CPN_METHODPARAMETERS = "MethodParameters";
  public static final String CPN_RETURNVALUE = "ReturnValue";
  public static final String CPN_PRECALL = "PreCall";
}
