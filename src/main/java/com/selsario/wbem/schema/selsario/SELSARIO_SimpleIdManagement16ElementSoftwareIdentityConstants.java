package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Links SELSARIO_SimpleIdManagement16RegisteredProfile (Dependent) to SELSARIO_Software (Antecedent).
 * The end classes must match the CPN reference names paired below them.
 */
public class SELSARIO_SimpleIdManagement16ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_SimpleIdManagement16ElementSoftwareIdentity";
    public final static String CCN_DEPENDENT = "SELSARIO_SimpleIdManagement16RegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_Software";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
