package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_HostedServiceConstants;

/**
 * Hosted-service association: the Antecedent reference points at a SELSARIO_WBEMServerSystem, and
 * the Dependent reference points at a SELSARIO_ObjectManager.
 */
public class SELSARIO_ObjectManagerForWBEMServerSystemConstants extends CIM_HostedServiceConstants {
    public static final String CCN_NAME = "SELSARIO_ObjectManagerForWBEMServerSystem";
    public static final String CCN_DEPENDENT = "SELSARIO_ObjectManager";
    public static final String CCN_ANTECEDENT = "SELSARIO_WBEMServerSystem";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    public SELSARIO_ObjectManagerForWBEMServerSystemConstants() {
    }
}
