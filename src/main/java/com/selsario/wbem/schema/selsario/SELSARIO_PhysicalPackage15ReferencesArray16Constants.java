/*
 * Names the SELSARIO_PhysicalPackage15ReferencesArray16 class and its two reference properties,
 * and records which registered-profile class each reference end holds.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Referenced-profile association: the Dependent end is SELSARIO_PhysicalPackage15RegisteredProfile
 * and the Antecedent end is SELSARIO_Array16RegisteredProfile.
 */
public class SELSARIO_PhysicalPackage15ReferencesArray16Constants extends CIM_ReferencedProfileConstants {
    public static final String CCN_NAME = "SELSARIO_PhysicalPackage15ReferencesArray16";
    public static final String CCN_DEPENDENT = "SELSARIO_PhysicalPackage15RegisteredProfile";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";
    /**
     * The CPN_ strings are the ones the other Antecedent/Dependent associations use as well; only
     * the CCN_ class names set this association apart.
     */
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    public SELSARIO_PhysicalPackage15ReferencesArray16Constants() {
    }
}
