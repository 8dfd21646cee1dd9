package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Antecedent is a SELSARIO_Software instance and Dependent a
 * SELSARIO_PhysicalPackage15RegisteredProfile, linking the profile to its software identity.
 */
public class SELSARIO_PhysicalPackage15ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {
    public static final String CCN_NAME = "SELSARIO_PhysicalPackage15ElementSoftwareIdentity";
    public static final String CCN_DEPENDENT = "SELSARIO_PhysicalPackage15RegisteredProfile";
    public static final String CCN_ANTECEDENT = "SELSARIO_Software";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    public SELSARIO_PhysicalPackage15ElementSoftwareIdentityConstants() {
    }
}
