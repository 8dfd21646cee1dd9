/*
 * Names the SELSARIO_RecordLogReferencesWBEMServer class and which registered-profile class sits
 * at each of its reference ends.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Referenced-profile association: SELSARIO_DMTFRecordLogRegisteredProfile (Dependent) references
 * SELSARIO_WBEMServerRegisteredProfile (Antecedent) through the properties named by CPN_.
 */
public class SELSARIO_RecordLogReferencesWBEMServerConstants extends CIM_ReferencedProfileConstants {
    public static final String CCN_NAME = "SELSARIO_RecordLogReferencesWBEMServer";
    public static final String CCN_DEPENDENT = "SELSARIO_DMTFRecordLogRegisteredProfile";
    public static final String CCN_ANTECEDENT = "SELSARIO_WBEMServerRegisteredProfile";
    /**
     * Antecedent and Dependent are the same reference property names used by the PhysicalPackage15
     * and ReplicationServices16 referenced-profile associations; the CCN_ values carry the
     * difference.
     */
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    public SELSARIO_RecordLogReferencesWBEMServerConstants() {
    }
}
