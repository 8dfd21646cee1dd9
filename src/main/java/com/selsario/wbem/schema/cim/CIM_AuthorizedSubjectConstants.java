package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AuthorizedSubject
 */
public class CIM_AuthorizedSubjectConstants {
   /** Class CIM_AuthorizedSubject class name */
   public static final String CCN_NAME = "CIM_AuthorizedSubject";
   /** Class CIM_AuthorizedSubject CIM_ManagedElement privilegedelement name */
   public static final String CCN_PRIVILEGEDELEMENT = "CIM_ManagedElement";
   /** Class CIM_AuthorizedSubject CIM_AuthorizedPrivilege privilege name */
   public static final String CCN_PRIVILEGE = "CIM_AuthorizedPrivilege";


   /** Property Privilege name */
   public static final String CPN_PRIVILEGE = "Privilege";

   /** Property PrivilegedElement name */
   public static final String CPN_PRIVILEGEDELEMENT = "PrivilegedElement";

}
