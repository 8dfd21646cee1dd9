package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * <p>
 * Description: This class associates a ManagedElement with one implementation
 * of a Profile that serves as a conformance standard for the element.
 * </p>
 * <br>
 * <pre>
 * <b>SELSARIO_RoleBasedAuthorizationServiceConformsToProfile</b>
 * CCN_MANAGEDELEMENT               			SELSARIO_RoleBasedAuthorizationService
 * CCN_CONFORMANTSTANDARD           			SELSARIO_RoleBasedAuthorizationRegisteredProfile
 * </pre>
 *
 */
public class SELSARIO_RoleBasedAuthorizationServiceConformsToProfileConstants
        extends CIM_ElementConformsToProfileConstants {

    public static final String CCN_NAME = "SELSARIO_RoleBasedAuthorizationServiceConformsToProfile";

    /**
     * This string is the same literal as CCN_NAME in
     * SELSARIO_RoleBasedAuthorizationServiceConstants.
     */
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_RoleBasedAuthorizationService";

    /**
     * This string is the same literal as CCN_NAME in
     * SELSARIO_RoleBasedAuthorizationRegisteredProfileConstants, and a rename must reach both.
     */
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_RoleBasedAuthorizationRegisteredProfile";

    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";

    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
}
