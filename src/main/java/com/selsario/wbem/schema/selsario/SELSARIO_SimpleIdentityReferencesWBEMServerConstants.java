package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ReferencedProfileConstants;

/**
 * SELSARIO_SimpleIdentityRegisteredProfile is the Dependent and SELSARIO_WBEMServerRegisteredProfile
 * is the Antecedent. Reversing the CCN values reverses the reference.
 */
public class SELSARIO_SimpleIdentityReferencesWBEMServerConstants extends CIM_ReferencedProfileConstants {

    public final static String CCN_NAME = "SELSARIO_SimpleIdentityReferencesWBEMServer";
    public final static String CCN_DEPENDENT = "SELSARIO_SimpleIdentityRegisteredProfile";
    public final static String CCN_ANTECEDENT = "SELSARIO_WBEMServerRegisteredProfile";

    public final static String CPN_ANTECEDENT = "Antecedent";
    public final static String CPN_DEPENDENT = "Dependent";

}
