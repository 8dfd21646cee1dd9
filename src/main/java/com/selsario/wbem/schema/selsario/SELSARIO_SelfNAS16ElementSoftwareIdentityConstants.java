package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ElementSoftwareIdentityConstants;

/**
 * Same layout as the other ElementSoftwareIdentity constants. Here the Antecedent is
 * SELSARIO_Software, which several registered profiles share as their software class.
 */
public class SELSARIO_SelfNAS16ElementSoftwareIdentityConstants extends CIM_ElementSoftwareIdentityConstants {

    public final static String CCN_NAME = "SELSARIO_SelfNAS16ElementSoftwareIdentity";
    public final static String CCN_DEPENDENT = "SELSARIO_SelfNAS16RegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_Software";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
