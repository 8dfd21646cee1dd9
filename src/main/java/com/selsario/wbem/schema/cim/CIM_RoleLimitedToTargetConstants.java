package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RoleLimitedToTarget
 */
public class CIM_RoleLimitedToTargetConstants {
   /** Class CIM_RoleLimitedToTarget class name */
   public static final String CCN_NAME = "CIM_RoleLimitedToTarget";

}
