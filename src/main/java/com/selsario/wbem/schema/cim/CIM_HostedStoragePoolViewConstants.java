package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_HostedStoragePoolView
 *
 * The view of a component association, so it extends CIM_AbstractComponentConstants as
 * CIM_ExtentComponentViewConstants does.
 */
public class CIM_HostedStoragePoolViewConstants extends CIM_AbstractComponentConstants {
   /** Class CIM_HostedStoragePoolView class name */
   public static final String CCN_NAME = "CIM_HostedStoragePoolView";

}
