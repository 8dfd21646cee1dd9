package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Conformance of SELSARIO_Software14RegisteredProfile to SELSARIO_SMI16Profile. ManagedElement points
 * at the registered profile, and ConformantStandard points at the standard it conforms to.
 */
public class SELSARIO_Software14RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants {

    public final static String CCN_NAME = "SELSARIO_Software14RegisteredProfileConformsToSMIS16";
    public final static String CCN_MANAGEDELEMENT = "SELSARIO_Software14RegisteredProfile";
    public final static String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";

    public final static String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public final static String CPN_MANAGEDELEMENT = "ManagedElement";

}
