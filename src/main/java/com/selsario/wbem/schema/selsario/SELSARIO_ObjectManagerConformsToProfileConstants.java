/*
 * Names for the SELSARIO_ObjectManagerConformsToProfile association: SELSARIO_ObjectManager is the
 * managed element and SELSARIO_SMIServerProfile the conformant standard, each reached through the
 * reference property named by its CPN_ constant.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

public class SELSARIO_ObjectManagerConformsToProfileConstants extends CIM_ElementConformsToProfileConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManagerConformsToProfile";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_ObjectManager";
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMIServerProfile";
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public SELSARIO_ObjectManagerConformsToProfileConstants() {
    }
}
