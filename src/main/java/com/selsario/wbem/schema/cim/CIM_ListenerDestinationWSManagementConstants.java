/*
 * Names a WS-Management listener destination class and the properties it adds to
 * CIM_ListenerDestinationConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ListenerDestinationWSManagementConstants extends CIM_ListenerDestinationConstants
{

  public static final String CCN_NAME = "CIM_ListenerDestinationWSManagement";
  /**
   * Redeclares the inherited constant with an identical value:
   * CIM_ListenerDestinationWSManagementConstants.CPN_DESTINATION resolves to this field and
   * CIM_ListenerDestinationConstants.CPN_DESTINATION to the parent's, and both give "Destination".
   */
  public static final String CPN_DESTINATION = "Destination";
  public static final String CPN_DESTINATIONENDTO = "DestinationEndTo";
  public static final String CPN_LOCALE = "Locale";
  public static final String CPN_CONTENTENCODING = "ContentEncoding";
  public static final String CPN_DELIVERYMODE = "DeliveryMode";
  public static final String CPN_HEARTBEAT = "Heartbeat";
  public static final String CPN_SENDBOOKMARK = "SendBookmark";
  public static final String CPN_MAXTIME = "MaxTime";
  public static final String CPN_DELIVERYAUTH = "DeliveryAuth";
  public static final String CPN_POLYMORPHISMMODE = "PolyMorphismMode";
}
