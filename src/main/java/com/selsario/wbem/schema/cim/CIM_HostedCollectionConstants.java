package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_HostedCollection
 */
public class CIM_HostedCollectionConstants extends CIM_HostedDependencyConstants {
   /** Class CIM_HostedCollection class name */
   public static final String CCN_NAME = "CIM_HostedCollection";

}
