/*
 * Names the SELSARIO_ReplicationServices16RegisteredProfileConformsToSMIS16 association, its
 * ManagedElement and ConformantStandard references, and the class each of them holds.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Conformance association from SELSARIO_ReplicationServices16RegisteredProfile to
 * SELSARIO_SMI16Profile, the same conformant standard class used by the PhysicalPackage15
 * association.
 */
public class SELSARIO_ReplicationServices16RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants {
    public static final String CCN_NAME = "SELSARIO_ReplicationServices16RegisteredProfileConformsToSMIS16";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_ReplicationServices16RegisteredProfile";
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";
    /**
     * CPN_CONFORMANTSTANDARD is the reference property name and CCN_CONFORMANTSTANDARD is the
     * class that reference points to; the two strings differ, so mixing them up would name the
     * wrong thing.
     */
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public SELSARIO_ReplicationServices16RegisteredProfileConformsToSMIS16Constants() {
    }
}
