package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_RoleBasedAuthorizationService
 */
public class CIM_RoleBasedAuthorizationServiceConstants extends CIM_SecurityServiceConstants {
   /** Class CIM_RoleBasedAuthorizationService class name */
   public static final String CCN_NAME = "CIM_RoleBasedAuthorizationService";

}
