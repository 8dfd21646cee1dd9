package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Description: This association links the SASTargetPorts registered profile
 * to the Software identity that implements it.
 */
public class SELSARIO_SASTargetPorts14ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_SASTargetPorts14ElementSoftwareIdentity";

    /**
     * This must equal CCN_NAME in SELSARIO_SASTargetPorts14RegisteredProfileConstants, and it is a
     * repeated literal.
     */
    public final static String CCN_DEPENDENT = "SELSARIO_SASTargetPorts14RegisteredProfile";

    public final static String CCN_ANTECEDENT = "SELSARIO_Software";

    public final static String CPN_ANTECEDENT = "Antecedent";

    public final static String CPN_DEPENDENT = "Dependent";

}
