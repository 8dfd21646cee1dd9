package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

/**
 * <p>
 * Description: This association is inherited from Dependency and specifies
 * the dependencies of a ComputerSystem (in the systems realized portion of
 * CIM). This is a scoped reference, so an instance of this class MUST reference
 * the System AND the Service upon which it is Hosted (so the System's name,
 * and keys must match)
 * </p>
 */
public class SELSARIO_RoleBasedAuthorizationServiceForSystemConstants extends CIM_HostedServiceConstants  {

    public final static String CCN_NAME = "SELSARIO_RoleBasedAuthorizationServiceForSystem";

    /**
     * This is the same literal as CCN_NAME in SELSARIO_RoleBasedAuthorizationServiceConstants.
     */
    public final static String CCN_DEPENDENT = "SELSARIO_RoleBasedAuthorizationService";

    /**
     * This is the same system class as the owning element in SELSARIO_RolesForSystemConstants. The
     * hosted service and the system must share the system's name and keys.
     */
    public final static String CCN_ANTECEDENT = "SELSARIO_WBEMServerSystem";

    public final static String CPN_ANTECEDENT = "Antecedent";

    public final static String CPN_DEPENDENT = "Dependent";

}
