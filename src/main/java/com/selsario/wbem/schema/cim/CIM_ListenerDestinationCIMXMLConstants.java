/*
 * Hides the parent's CCN_NAME and redeclares CPN_DESTINATION with the same value it inherits from
 * CIM_ListenerDestinationConstants.
 */
package com.selsario.wbem.schema.cim;

public class CIM_ListenerDestinationCIMXMLConstants extends CIM_ListenerDestinationConstants
{

  public static final String CCN_NAME = "CIM_ListenerDestinationCIMXML";
  public static final String CPN_DESTINATION = "Destination";
}
