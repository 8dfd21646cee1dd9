package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Description: This class associates a ManagedElement with one
 * implementation of a Profile that serves as a conformance standard for the
 * element.
 */
public class SELSARIO_SASTargetPorts14RegisteredProfileConformsToSMIS16Constants
    extends CIM_ElementConformsToProfileConstants {

    public static final String CCN_NAME = "SELSARIO_SASTargetPorts14RegisteredProfileConformsToSMIS16";

    /**
     * This is the same literal as CCN_NAME in SELSARIO_SASTargetPorts14RegisteredProfileConstants.
     * It must change with that constant.
     */
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_SASTargetPorts14RegisteredProfile";

    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";

    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";

    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
}
