package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Conformance association for SELSARIO_SelfNAS16RegisteredProfile. ConformantStandard refers to
 * SELSARIO_SMI16Profile, and ManagedElement refers to the registered profile itself.
 */
public class SELSARIO_SelfNAS16RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants {

    public final static String CCN_NAME = "SELSARIO_SelfNAS16RegisteredProfileConformsToSMIS16";
    public final static String CCN_MANAGEDELEMENT = "SELSARIO_SelfNAS16RegisteredProfile";
    public final static String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";

    public final static String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public final static String CPN_MANAGEDELEMENT = "ManagedElement";

}
