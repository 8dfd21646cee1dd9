package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Description: CIM_ReferencedProfile associates a SecondaryProfile with the
 * Primary Profile that it is a part of.
 */
public class SELSARIO_SASTargetPorts14ReferencesArray16Constants extends CIM_ReferencedProfileConstants {

    public final static String CCN_NAME = "SELSARIO_SASTargetPorts14ReferencesArray16";

    /**
     * This is the secondary profile. It must equal CCN_NAME in
     * SELSARIO_SASTargetPorts14RegisteredProfileConstants.
     */
    public final static String CCN_DEPENDENT = "SELSARIO_SASTargetPorts14RegisteredProfile";

    /**
     * This is the primary profile that the SAS target ports profile is part of.
     */
    public final static String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";

    public final static String CPN_ANTECEDENT = "Antecedent";

    public final static String CPN_DEPENDENT = "Dependent";

}
