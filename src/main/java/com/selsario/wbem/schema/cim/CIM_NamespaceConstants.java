/*
 * Names the namespace class and its properties on top of CIM_ManagedElementConstants. Its CCN_NAME
 * equals CIM_NamespaceInManagerConstants.CCN_DEPENDENT, so the two must stay in step if either
 * changes.
 */
package com.selsario.wbem.schema.cim;

public class CIM_NamespaceConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_Namespace";
  public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
  public static final String CPN_SYSTEMNAME = "SystemName";
  public static final String CPN_OBJECTMANAGERCREATIONCLASSNAME = "ObjectManagerCreationClassName";
  public static final String CPN_OBJECTMANAGERNAME = "ObjectManagerName";
  public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
  /**
   * Redeclares a value that CIM_ListenerDestinationConstants and CIM_ManagedSystemElementConstants
   * also hold, each in its own field.
   */
  public static final String CPN_NAME = "Name";
  public static final String CPN_CLASSINFO = "ClassInfo";
  public static final String CPN_DESCRIPTIONOFCLASSINFO = "DescriptionOfClassInfo";
  public static final String CPN_CLASSTYPE = "ClassType";
  public static final String CPN_CLASSTYPEVERSION = "ClassTypeVersion";
  public static final String CPN_DESCRIPTIONOFCLASSTYPE = "DescriptionOfClassType";

  /**
   * Equivalent to the default constructor the compiler would add; with no instance fields, every
   * instance is interchangeable.
   */
  public CIM_NamespaceConstants()
  {
  }
}
