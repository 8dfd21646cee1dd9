package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Same shape as SELSARIO_ObjectManagerConformsToProfile, but the conformant standard end is
 * SELSARIO_SMIServer161Profile. The managed element end is unchanged.
 */
public class SELSARIO_ObjectManagerConformsToServer161ProfileConstants extends CIM_ElementConformsToProfileConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManagerConformsToServer161Profile";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_ObjectManager";
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMIServer161Profile";
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public SELSARIO_ObjectManagerConformsToServer161ProfileConstants() {
    }
}
