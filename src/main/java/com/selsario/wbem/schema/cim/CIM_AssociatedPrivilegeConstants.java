package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AssociatedPrivilege
 */
public class CIM_AssociatedPrivilegeConstants {
   /** Class CIM_AssociatedPrivilege class name */
   public static final String CCN_NAME = "CIM_AssociatedPrivilege";
   /** Class CIM_AssociatedPrivilege CIM_ManagedElement target name */
   public static final String CCN_TARGET = "CIM_ManagedElement";
   /** Class CIM_AssociatedPrivilege CIM_ManagedElement subject name */
   public static final String CCN_SUBJECT = "CIM_ManagedElement";


   /** Property Subject name */
   public static final String CPN_SUBJECT = "Subject";

   /** Property Target name */
   public static final String CPN_TARGET = "Target";

   /** Property UseKey name */
   public static final String CPN_USEKEY = "UseKey";

   /** Property PrivilegeGranted name */
   public static final String CPN_PRIVILEGEGRANTED = "PrivilegeGranted";

   /** Property Activities name */
   public static final String CPN_ACTIVITIES = "Activities";

   /** Property ActivityQualifiers name */
   public static final String CPN_ACTIVITYQUALIFIERS = "ActivityQualifiers";

   /** Property QualifierFormats name */
   public static final String CPN_QUALIFIERFORMATS = "QualifierFormats";

   /** Property RepresentsAuthorizationRights name */
   public static final String CPN_REPRESENTSAUTHORIZATIONRIGHTS = "RepresentsAuthorizationRights";

}
