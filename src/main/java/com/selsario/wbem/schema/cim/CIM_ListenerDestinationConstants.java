/*
 * Names a listener destination class and its properties on top of CIM_ManagedElementConstants;
 * CIM_IndicationSubscriptionConstants.CCN_HANDLER holds the same class name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ListenerDestinationConstants extends CIM_ManagedElementConstants
{

  public static final String CCN_NAME = "CIM_ListenerDestination";
  public static final String CPN_SYSTEMCREATIONCLASSNAME = "SystemCreationClassName";
  public static final String CPN_SYSTEMNAME = "SystemName";
  public static final String CPN_CREATIONCLASSNAME = "CreationClassName";
  public static final String CPN_NAME = "Name";
  public static final String CPN_PERSISTENCETYPE = "PersistenceType";
  public static final String CPN_OTHERPERSISTENCETYPE = "OtherPersistenceType";
  public static final String CPN_DESTINATION = "Destination";
  public static final String CPN_OTHERPROTOCOL = "OtherProtocol";
  public static final String CPN_PROTOCOL = "Protocol";
  /**
   * This value and CPN_USERNAME are all lowercase, unlike every other property name in this class,
   * so code that compares exact strings must use this spelling.
   */
  public static final String CPN_PASSWORD = "password";
  public static final String CPN_USERNAME = "username";
}
