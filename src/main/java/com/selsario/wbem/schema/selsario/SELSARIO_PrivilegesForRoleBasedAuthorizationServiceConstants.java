/*
 * Holds the class and reference property names for the association between a
 * SELSARIO_RoleBasedAuthorizationService and the SELSARIO_Privilege instances it affects.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

/**
 * Service-affects-element association: AffectingElement is a SELSARIO_RoleBasedAuthorizationService
 * and AffectedElement a SELSARIO_Privilege. The CPN_ values name those references.
 */
public class SELSARIO_PrivilegesForRoleBasedAuthorizationServiceConstants extends CIM_ServiceAffectsElementConstants {
    public static final String CCN_NAME = "SELSARIO_PrivilegesForRoleBasedAuthorizationService";
    public static final String CCN_AFFECTINGELEMENT = "SELSARIO_RoleBasedAuthorizationService";
    /**
     * Each CCN_ value pairs with the CPN_ constant of the same suffix: CCN_AFFECTEDELEMENT is the
     * class held in the AffectedElement reference.
     */
    public static final String CCN_AFFECTEDELEMENT = "SELSARIO_Privilege";
    public static final String CPN_AFFECTEDELEMENT = "AffectedElement";
    public static final String CPN_AFFECTINGELEMENT = "AffectingElement";
    public SELSARIO_PrivilegesForRoleBasedAuthorizationServiceConstants() {
    }
}
