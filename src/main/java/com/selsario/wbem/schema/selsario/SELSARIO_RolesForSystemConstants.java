package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_OwningCollectionElementConstants;

/**
 * SELSARIO_RolesForSystem
 * Description: CIM_OwningCollectionElement is the association that links an instance of an OrderedMemberOfCollection
 * class to its Collection subclass by using the OwningCollection reference. This is a strong aggregation, indicating
 * that these elements are only part of these owning collections. The collection shall be subclassed from CIM_
 * System, since this object is used to provide containment of other base elements that are part of the system.
 */
public class SELSARIO_RolesForSystemConstants extends CIM_OwningCollectionElementConstants {

    public final static String CCN_NAME = "SELSARIO_RolesForSystem";

    /**
     * This must equal CCN_NAME in SELSARIO_RoleConstants. The aggregation is strong, so a role
     * belongs only to this owning system.
     */
    public final static String CCN_OWNEDELEMENT = "SELSARIO_Role";

    /**
     * This is the same system class as the antecedent in
     * SELSARIO_RoleBasedAuthorizationServiceForSystemConstants.
     */
    public final static String CCN_OWNINGELEMENT = "SELSARIO_WBEMServerSystem";

    public final static String CPN_OWNINGELEMENT = "OwningElement";

    public final static String CPN_OWNEDELEMENT = "OwnedElement";


}
