package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Conformance of SELSARIO_SimpleIdManagement16RegisteredProfile to SELSARIO_SMI16Profile. The CPN
 * values name the references, and the CCN values name the classes they point at.
 */
public class SELSARIO_SimpleIdManagement16RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants {

    public final static String CCN_NAME = "SELSARIO_SimpleIdManagement16RegisteredProfileConformsToSMIS16";
    public final static String CCN_MANAGEDELEMENT = "SELSARIO_SimpleIdManagement16RegisteredProfile";
    public final static String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";

    public final static String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public final static String CPN_MANAGEDELEMENT = "ManagedElement";

}
