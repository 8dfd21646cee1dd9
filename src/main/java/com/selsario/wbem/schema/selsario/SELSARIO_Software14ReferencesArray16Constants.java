package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Antecedent is SELSARIO_Array16RegisteredProfile and Dependent is
 * SELSARIO_Software14RegisteredProfile. This is the same shape as the other ReferencesArray16
 * associations.
 */
public class SELSARIO_Software14ReferencesArray16Constants extends CIM_ReferencedProfileConstants {

    public final static String CCN_NAME = "SELSARIO_Software14ReferencesArray16";
    public final static String CCN_DEPENDENT = "SELSARIO_Software14RegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
