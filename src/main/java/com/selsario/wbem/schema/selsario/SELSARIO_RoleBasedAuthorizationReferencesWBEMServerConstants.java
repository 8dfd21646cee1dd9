package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * SELSARIO_RoleBasedAuthorizationReferencesWBEMServerConstants
 * <p>
 * Description: CIM_ReferencedProfile associates the RoleBasedAuthorization
 * RegisteredProfile with the WBEM Server RegisteredProfile that it references.
 * </p>
 *
 */
public class SELSARIO_RoleBasedAuthorizationReferencesWBEMServerConstants extends CIM_ReferencedProfileConstants {

    public static final String CCN_NAME = "SELSARIO_RoleBasedAuthorizationReferencesWBEMServer";
    /**
     * This string must equal CCN_NAME in SELSARIO_RoleBasedAuthorizationRegisteredProfileConstants.
     * It is a copied literal, not a reference to that constant, so renaming one leaves the other
     * stale.
     */
    public static final String CCN_DEPENDENT = "SELSARIO_RoleBasedAuthorizationRegisteredProfile";
    public static final String CCN_ANTECEDENT = "SELSARIO_WBEMServerRegisteredProfile";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";


}
