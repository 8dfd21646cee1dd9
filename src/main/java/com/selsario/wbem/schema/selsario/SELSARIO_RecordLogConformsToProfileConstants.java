/*
 * Names the SELSARIO_RecordLogConformsToProfile association, its ManagedElement and
 * ConformantStandard reference properties, and the class each reference holds.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Conformance association: SELSARIO_JRecordLog is the managed element and
 * SELSARIO_DMTFRecordLogRegisteredProfile the conformant standard.
 */
public class SELSARIO_RecordLogConformsToProfileConstants extends CIM_ElementConformsToProfileConstants {
    public static final String CCN_NAME = "SELSARIO_RecordLogConformsToProfile";
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_JRecordLog";
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_DMTFRecordLogRegisteredProfile";
    /**
     * The CPN_ strings are the same as in the other conformance associations; only the CCN_ class
     * names distinguish this one.
     */
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
    public SELSARIO_RecordLogConformsToProfileConstants() {
    }
}
