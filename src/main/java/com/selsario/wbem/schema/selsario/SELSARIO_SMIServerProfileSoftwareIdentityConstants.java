package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * The Antecedent end is SELSARIO_WBEMServerSoftware and the Dependent end is
 * SELSARIO_SMIServerProfile. Swapping the two CPN values reverses the association's direction.
 */
public class SELSARIO_SMIServerProfileSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_SMIServerProfileSoftwareIdentity";
    public final static String CCN_DEPENDENT = "SELSARIO_SMIServerProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_WBEMServerSoftware";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
