/*
 * Names the SELSARIO_ReplicationServices16ElementSoftwareIdentity association class and its two
 * reference properties.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Ties SELSARIO_ReplicationServices16RegisteredProfile (Dependent) to its SELSARIO_Software identity
 * (Antecedent), mirroring the PhysicalPackage15 association of the same kind.
 */
public class SELSARIO_ReplicationServices16ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {
    public static final String CCN_NAME = "SELSARIO_ReplicationServices16ElementSoftwareIdentity";
    public static final String CCN_DEPENDENT = "SELSARIO_ReplicationServices16RegisteredProfile";
    /**
     * SELSARIO_Software is the Antecedent class here and in
     * SELSARIO_PhysicalPackage15ElementSoftwareIdentity, so one software identity class serves
     * both registered profiles.
     */
    public static final String CCN_ANTECEDENT = "SELSARIO_Software";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    public SELSARIO_ReplicationServices16ElementSoftwareIdentityConstants() {
    }
}
