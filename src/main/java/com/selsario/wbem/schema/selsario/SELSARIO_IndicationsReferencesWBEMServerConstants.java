package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * The dependent end is SELSARIO_DMTFIndicationsRegisteredProfile and the antecedent is
 * SELSARIO_WBEMServerRegisteredProfile. Swapping the two CCN_ values would reverse the reference.
 */
public class SELSARIO_IndicationsReferencesWBEMServerConstants extends CIM_ReferencedProfileConstants
{
    // Constants for the class name.
    public static final String CCN_NAME = "SELSARIO_IndicationsReferencesWBEMServer";
    
    // CCN_DEPENDENT
    public static final String CCN_DEPENDENT = "SELSARIO_DMTFIndicationsRegisteredProfile";
    
    // CCN_ANTECEDENT
    public static final String CCN_ANTECEDENT = "SELSARIO_WBEMServerRegisteredProfile";
    
    // Constants for the name of the Antecedent property.
    public static final String CPN_ANTECEDENT = "Antecedent";
    
    // Constants for the name of the Dependent property.
    public static final String CPN_DEPENDENT = "Dependent";
}
