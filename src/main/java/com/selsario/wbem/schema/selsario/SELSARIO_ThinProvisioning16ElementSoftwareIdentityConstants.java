package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Ties SELSARIO_ThinProvisioning16RegisteredProfile (Dependent) to SELSARIO_Software (Antecedent). The
 * pairing must stay aligned with the CPN reference names.
 */
public class SELSARIO_ThinProvisioning16ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_ThinProvisioning16ElementSoftwareIdentity";
    public final static String CCN_DEPENDENT = "SELSARIO_ThinProvisioning16RegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_Software";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
