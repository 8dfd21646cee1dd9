package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementConformsToProfileConstants;

/**
 * Ties SELSARIO_JobControl15RegisteredProfile, as ManagedElement, to SELSARIO_SMI16Profile, as
 * ConformantStandard. The first value must equal that profile's CCN_NAME.
 */
public class SELSARIO_JobControl15RegisteredProfileConformsToSMIS16Constants extends CIM_ElementConformsToProfileConstants
{
    // Constants for the class name.
    public static final String CCN_NAME = "SELSARIO_JobControl15RegisteredProfileConformsToSMIS16";
    
    // The class of the managed element end of this associations
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_JobControl15RegisteredProfile";
    
    // The class of the conformant standard end of this association
    public static final String CCN_CONFORMANTSTANDARD = "SELSARIO_SMI16Profile";
    
    // Constants for the name of the ConformantStandard property.
    public static final String CPN_CONFORMANTSTANDARD = "ConformantStandard";

    // Constants for the name of the ManagedElement property.
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";
}
