package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AbstractIndicationSubscription
 */
public class CIM_AbstractIndicationSubscriptionConstants {
   /** Class CIM_AbstractIndicationSubscription class name */
   public static final String CCN_NAME = "CIM_AbstractIndicationSubscription";

}
