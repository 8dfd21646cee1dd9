/*
 * Holds String names for a subscription class and its two references; CCN_HANDLER equals
 * CIM_ListenerDestinationConstants.CCN_NAME, so both refer to one class name.
 */
package com.selsario.wbem.schema.cim;

public class CIM_IndicationSubscriptionConstants extends CIM_AbstractIndicationSubscriptionConstants
{

  public static final String CCN_NAME = "CIM_IndicationSubscription";
  public static final String CCN_HANDLER = "CIM_ListenerDestination";
  public static final String CCN_FILTER = "CIM_IndicationFilter";
  public static final String CPN_FILTER = "Filter";
  public static final String CPN_HANDLER = "Handler";
}
