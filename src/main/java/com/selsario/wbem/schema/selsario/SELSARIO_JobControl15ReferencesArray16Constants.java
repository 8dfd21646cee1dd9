package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * The dependent end is the JobControl15 profile and the antecedent is
 * SELSARIO_Array16RegisteredProfile. Swapping the CCN_ values reverses which profile references the
 * other.
 */
public class SELSARIO_JobControl15ReferencesArray16Constants extends CIM_ReferencedProfileConstants
{
    // Constants for the class name.
    public static final String CCN_NAME = "SELSARIO_JobControl15ReferencesArray16";
    
    // Constants for the CCN_DEPENDET class.
    public static final String CCN_DEPENDENT = "SELSARIO_JobControl15RegisteredProfile";
    
    // Constants for the CCN_ANTECEDENT class.
    public static final String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";
    
    // Constants for the name of the Antecedent property.
    public static final String CPN_ANTECEDENT = "Antecedent";
    
    // Constants for the name of the Dependent property.
    public static final String CPN_DEPENDENT = "Dependent";
}
