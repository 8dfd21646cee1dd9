package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Names for the association that ties SELSARIO_SMIServerProfile to SELSARIO_SMIProfile. The target is
 * SELSARIO_SMIProfile, not SELSARIO_SMI16Profile.
 */
public class SELSARIO_SMIServerProfileConformsToSMISConstants extends CIM_ElementConformsToProfileConstants {

    public final static String CCN_NAME = "SELSARIO_SMIServerProfileConformsToSMIS";
    public final static String CCN_MANAGEDELEMENT = "SELSARIO_SMIServerProfile";
    public final static String CCN_CONFORMANTSTANDARD = "SELSARIO_SMIProfile";

    public final static String CPN_CONFORMANTSTANDARD = "ConformantStandard";
    public final static String CPN_MANAGEDELEMENT = "ManagedElement";

}
