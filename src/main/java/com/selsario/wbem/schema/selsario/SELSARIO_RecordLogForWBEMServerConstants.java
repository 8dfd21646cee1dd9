package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedDependencyConstants;

/**
 * Antecedent is a SELSARIO_JRecordLog and Dependent a SELSARIO_WBEMServer. The CPN_ values name those
 * references.
 */
public class SELSARIO_RecordLogForWBEMServerConstants extends CIM_HostedDependencyConstants {
    public static final String CCN_NAME = "SELSARIO_RecordLogForWBEMServer";
    public static final String CCN_DEPENDENT = "SELSARIO_WBEMServer";
    public static final String CCN_ANTECEDENT = "SELSARIO_JRecordLog";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    public SELSARIO_RecordLogForWBEMServerConstants() {
    }
}
