/*
 * Adds two property names to the inherited instance-indication set; the no-argument constructor
 * sets nothing because the class has only static fields.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InstModificationConstants extends CIM_InstIndicationConstants
{

  public static final String CCN_NAME = "CIM_InstModification";
  public static final String CPN_PREVIOUSINSTANCE = "PreviousInstance";
  public static final String CPN_CHANGEDPROPERTYNAMES = "ChangedPropertyNames";

  public CIM_InstModificationConstants()
  {
  }
}
