package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementCapabilitiesConstants;

/**
 * <p>
 * Description: CIM_ElementCapabilities is an association that is used to
 * represent the capabilities of a system. For every instance of the
 * Capabilities class, there should be an associated instance of the
 * ElementCapabilities class that points to the Capabilities class 0..1
 * and to the CIM_ElementCapabilities subclass.
 * </p>
 * <pre>
 *
 * SELSARIO_RoleBasedAuthorizationServiceCapabilities
 *
 *
 * CCN_CAPABILITIES		    SELSARIO_RoleBasedManagementCapabilities
 * CCN_MANAGEDELEMENT		SELSARIO_RoleBasedAuthorizationService
 * CCN_NAME				    SELSARIO_RoleBasedAuthorizationServiceCapabilities
 *
 * </pre>
 */
public class SELSARIO_RoleBasedAuthorizationServiceCapabilitiesConstants extends CIM_ElementCapabilitiesConstants {

    /**
     * This is the association name itself. The two names below are the classes at its two ends.
     */
    public static final String CCN_NAME = "SELSARIO_RoleBasedAuthorizationServiceCapabilities";//ElementCapabilitiesName

    /**
     * This string must equal CCN_NAME in SELSARIO_RoleBasedManagementCapabilitiesConstants. It is
     * repeated as a literal, so the two must be kept in step by hand.
     */
    public static final String CCN_CAPABILITIES = "SELSARIO_RoleBasedManagementCapabilities";//CapabilitiesName

    /**
     * This string must equal CCN_NAME in SELSARIO_RoleBasedAuthorizationServiceConstants, and it is
     * a copied literal.
     */
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_RoleBasedAuthorizationService";//ManagedElementName


    /**
     * CPN_MANAGEDELEMENT Property Name
     * <p>
     * Type          CIM_ManagedElement
     * Qualifiers     INDEC,MIN(1),MAX(1),OVERRIDE,Description(The base item. A base item is the element to which a set of
     * capabilities is defined.)
     * </p>
     */
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";


    /**
     * CPN_CAPABILITIES Property Name
     * <p>
     * Type          CIM_Capabilities
     * Qualifiers     INDEC,MIN(1),MAX(*),Description(An associated capabilities definition. This is the capabilities
     * defined by supported profiles.)
     * </p>
     */
    public static final String CPN_CAPABILITIES = "Capabilities";


}
