/*
 * Names the association that links the role based authorization service, as the affecting element,
 * to each role it affects, along with the two reference property names used to follow it.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

public class SELSARIO_RoleBasedAuthorizationServiceRolesConstants extends CIM_ServiceAffectsElementConstants {
    public final static String CCN_NAME = "SELSARIO_RoleBasedAuthorizationServiceRoles";
    /**
     * This must match CCN_NAME in SELSARIO_RoleBasedAuthorizationServiceConstants.
     */
    public final static String CCN_AFFECTINGELEMENT = "SELSARIO_RoleBasedAuthorizationService";
    /**
     * This must match CCN_NAME in SELSARIO_RoleConstants.
     */
    public final static String CCN_AFFECTEDELEMENT = "SELSARIO_Role";
    /**
     * The CPN values name the references, and the CCN values name the classes at each end.
     */
    public final static String CPN_AFFECTEDELEMENT = "AffectedElement";
    public final static String CPN_AFFECTINGELEMENT = "AffectingElement";
}
