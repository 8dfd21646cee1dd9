package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Conformance association from SELSARIO_PhysicalPackage15RegisteredProfile (the managed element) to
 * SELSARIO_SMI16Profile (the conformant standard). The reference properties are named by the CPN_
 * constants.
 */
public class SELSARIO_PhysicalPackage15RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants {
    public static final String CCN_NAME = "SELSARIO_PhysicalPackage15RegisteredProfileConformsToSMIS16";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_PhysicalPackage15RegisteredProfile";
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public SELSARIO_PhysicalPackage15RegisteredProfileConformsToSMIS16Constants() {
    }
}
