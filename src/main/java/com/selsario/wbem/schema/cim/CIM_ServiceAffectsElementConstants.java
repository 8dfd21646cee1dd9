package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_ServiceAffectsElement
 */
public class CIM_ServiceAffectsElementConstants {
   /** Class CIM_ServiceAffectsElement class name */
   public static final String CCN_NAME = "CIM_ServiceAffectsElement";

}
