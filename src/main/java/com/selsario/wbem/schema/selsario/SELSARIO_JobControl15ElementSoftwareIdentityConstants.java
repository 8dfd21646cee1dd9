package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * The dependent end must equal SELSARIO_JobControl15RegisteredProfileConstants.CCN_NAME, which the
 * next two associations also reference.
 */
public class SELSARIO_JobControl15ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants
{
    // Constants for the class name.
    public static final String CCN_NAME = "SELSARIO_JobControl15ElementSoftwareIdentity";
    
    // Constants for the Dependent reference class.
    public static final String CCN_DEPENDENT = "SELSARIO_JobControl15RegisteredProfile";
    
    // Constants for the Antecedent reference class.
    public static final String CCN_ANTECEDENT = "SELSARIO_Software";
    
    // Constants for the dependent property name.
    public static final String CPN_DEPENDENT = "Dependent";
    
    // Constants for the antecedent property name.
    public static final String CPN_ANTECEDENT = "Antecedent";
}
