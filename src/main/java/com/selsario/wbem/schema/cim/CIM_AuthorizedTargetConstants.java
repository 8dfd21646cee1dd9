package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AuthorizedTarget
 */
public class CIM_AuthorizedTargetConstants {
   /** Class CIM_AuthorizedTarget class name */
   public static final String CCN_NAME = "CIM_AuthorizedTarget";
   /** Class CIM_AuthorizedTarget CIM_ManagedElement targetelement name */
   public static final String CCN_TARGETELEMENT = "CIM_ManagedElement";
   /** Class CIM_AuthorizedTarget CIM_AuthorizedPrivilege privilege name */
   public static final String CCN_PRIVILEGE = "CIM_AuthorizedPrivilege";


   /** Property Privilege name */
   public static final String CPN_PRIVILEGE = "Privilege";

   /** Property TargetElement name */
   public static final String CPN_TARGETELEMENT = "TargetElement";

}
