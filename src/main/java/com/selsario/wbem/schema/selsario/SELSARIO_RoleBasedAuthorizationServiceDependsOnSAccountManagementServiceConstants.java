package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceServiceDependencyConstants;

/**
 * <p>
 * Description: This association is inherited from Dependency and specifies
 * the dependencies of a Service (in the systems realized portion of CIM).
 * This is a scoped reference, so an instance of this class must reference
 * System Service and the other Service that it is dependent upon AND the
 * CCNs must belong to the same System (so the System's name, and keys must
 * match).
 * </p>
 */
public class SELSARIO_RoleBasedAuthorizationServiceDependsOnSAccountManagementServiceConstants
        extends CIM_ServiceServiceDependencyConstants {
    public final static String CCN_NAME = "SELSARIO_RoleBasedAuthorizationServiceDependsOnSAccountManagementService";

    public final static String CCN_DEPENDENT = "SELSARIO_RoleBasedAuthorizationService";

    /**
     * This string must equal CCN_NAME in SELSARIO_AccountManagementServiceConstants. Per the
     * description, both ends must belong to the same System, with matching keys.
     */
    public final static String CCN_ANTECEDENT = "SELSARIO_AccountManagementService";

    public final static String CPN_ANTECEDENT = "Antecedent";

    public final static String CPN_DEPENDENT = "Dependent";

}
