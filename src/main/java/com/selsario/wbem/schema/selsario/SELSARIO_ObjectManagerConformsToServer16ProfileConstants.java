package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Same shape as the other object manager conformance associations. Only CCN_NAME and the
 * conformant standard class, SELSARIO_SMIServer16Profile, differ.
 */
public class SELSARIO_ObjectManagerConformsToServer16ProfileConstants extends CIM_ElementConformsToProfileConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManagerConformsToServer16Profile";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_ObjectManager";
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMIServer16Profile";
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public SELSARIO_ObjectManagerConformsToServer16ProfileConstants() {
    }
}
