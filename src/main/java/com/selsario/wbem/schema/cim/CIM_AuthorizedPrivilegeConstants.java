package com.selsario.wbem.schema.cim;

/**
 * Definitions for Java class CIM_AuthorizedPrivilege
 */
public class CIM_AuthorizedPrivilegeConstants extends CIM_PrivilegeConstants {
   /** Class CIM_AuthorizedPrivilege class name */
   public static final String CCN_NAME = "CIM_AuthorizedPrivilege";

}
