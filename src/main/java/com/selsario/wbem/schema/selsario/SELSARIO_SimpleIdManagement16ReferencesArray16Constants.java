package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Antecedent is SELSARIO_Array16RegisteredProfile and Dependent is
 * SELSARIO_SimpleIdManagement16RegisteredProfile. Keep each CCN value paired with its matching CPN
 * reference.
 */
public class SELSARIO_SimpleIdManagement16ReferencesArray16Constants extends CIM_ReferencedProfileConstants {

    public final static String CCN_NAME = "SELSARIO_SimpleIdManagement16ReferencesArray16";
    public final static String CCN_DEPENDENT = "SELSARIO_SimpleIdManagement16RegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
