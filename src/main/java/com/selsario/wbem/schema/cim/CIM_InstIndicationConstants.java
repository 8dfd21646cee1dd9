/*
 * Adds three property-name strings that CIM_InstCreationConstants, CIM_InstDeletionConstants and
 * the other instance-indication constants classes reach by inheritance instead of redeclaring.
 */
package com.selsario.wbem.schema.cim;

public class CIM_InstIndicationConstants extends CIM_IndicationConstants
{

  public static final String CCN_NAME = "CIM_InstIndication";
  public static final String CPN_SOURCEINSTANCE = "SourceInstance";
  public static final String CPN_SOURCEINSTANCEMODELPATH = "SourceInstanceModelPath";
  public static final String CPN_SOURCEINSTANCEHOST = "SourceInstanceHost";
}
