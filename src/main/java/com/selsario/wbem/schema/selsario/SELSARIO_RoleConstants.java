package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_RoleConstants;

/**
 * Description: A Role is an object used to specify the collection of Privileges that are permitted. A Role may
 * participate in LimitsRoleToTarget and LimitsRoleToActivity associations. A Role should have the collection of
 * Privileges specified – the Privileges should not be defined in Subordinate Roles but only in composite Roles.
 * Restrictions on the Targets to which the Privileges apply are specified in an RoleLimitedToTarget association.
 * Limitation of the Activities to which the Privileges apply are specified in an RoleLimitedToActivity association.
 */
public class SELSARIO_RoleConstants extends CIM_RoleConstants {

    /**
     * Three classes repeat this literal: the affected element of
     * SELSARIO_RoleBasedAuthorizationServiceRolesConstants, the defining role of
     * SELSARIO_RoleLimitedToTargetConstants, and the owned element of
     * SELSARIO_RolesForSystemConstants.
     */
    public final static String CCN_NAME = "SELSARIO_Role";

}
