/*
 * Names the SELSARIO_PrivilegesForRole association and its Member and Collection references.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_MemberOfCollectionConstants;

/**
 * Membership association: each SELSARIO_Privilege (Member) belongs to a SELSARIO_Role (Collection).
 */
public class SELSARIO_PrivilegesForRoleConstants extends CIM_MemberOfCollectionConstants {
    public static final String CCN_NAME = "SELSARIO_PrivilegesForRole";
    /**
     * CCN_MEMBER and CCN_COLLECTION give the class each reference points to; swapping them would
     * put SELSARIO_Role at the Member end.
     */
    public static final String CCN_MEMBER = "SELSARIO_Privilege";
    public static final String CCN_COLLECTION = "SELSARIO_Role";
    public static final String CPN_COLLECTION = "Collection";
    public static final String CPN_MEMBER = "Member";
    public SELSARIO_PrivilegesForRoleConstants() {
    }
}
