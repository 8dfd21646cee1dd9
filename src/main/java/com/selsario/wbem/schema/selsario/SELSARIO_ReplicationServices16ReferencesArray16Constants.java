/*
 * Gives the class name of the SELSARIO_ReplicationServices16ReferencesArray16 association and
 * names its Antecedent and Dependent references along with the class at each end.
 */
package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * Dependent is SELSARIO_ReplicationServices16RegisteredProfile and Antecedent
 * SELSARIO_Array16RegisteredProfile. The same Array16 profile is also the Antecedent for
 * PhysicalPackage15.
 */
public class SELSARIO_ReplicationServices16ReferencesArray16Constants extends CIM_ReferencedProfileConstants {
    public static final String CCN_NAME = "SELSARIO_ReplicationServices16ReferencesArray16";
    public static final String CCN_DEPENDENT = "SELSARIO_ReplicationServices16RegisteredProfile";
    public static final String CCN_ANTECEDENT = "SELSARIO_Array16RegisteredProfile";
    public static final String CPN_ANTECEDENT = "Antecedent";
    public static final String CPN_DEPENDENT = "Dependent";
    /**
     * The constructor is empty; every member is static, so callers use the class name rather than
     * an instance.
     */
    public SELSARIO_ReplicationServices16ReferencesArray16Constants() {
    }
}
