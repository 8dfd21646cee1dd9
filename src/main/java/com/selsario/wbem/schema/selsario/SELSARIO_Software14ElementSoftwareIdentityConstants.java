package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Ties SELSARIO_Software14RegisteredProfile (Dependent) to the shared SELSARIO_Software class
 * (Antecedent). The CPN reference names follow the parent association.
 */
public class SELSARIO_Software14ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_Software14ElementSoftwareIdentity";
    public final static String CCN_DEPENDENT = "SELSARIO_Software14RegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_Software";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
