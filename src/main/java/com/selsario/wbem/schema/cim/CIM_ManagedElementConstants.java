/*
 * Roots the shown hierarchy: the listener destination, namespace, privilege, organizational entity
 * and managed system element constants extend it directly, and CIM_JobConstants through
 * CIM_ManagedSystemElementConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_ManagedElement";
  public static final String CPN_INSTANCEID = "InstanceID";
  public static final String CPN_CAPTION = "Caption";
  public static final String CPN_DESCRIPTION = "Description";
  public static final String CPN_ELEMENTNAME = "ElementName";
  public static final String CPN_GENERATION = "Generation";
}
