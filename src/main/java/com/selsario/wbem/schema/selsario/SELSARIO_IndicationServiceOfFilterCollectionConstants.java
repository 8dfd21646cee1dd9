package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_OwningCollectionElementConstants;

/**
 * This extends CIM_OwningCollectionElementConstants, so its ends are OwningElement and
 * OwnedElement rather than AffectingElement and AffectedElement.
 */
public class SELSARIO_IndicationServiceOfFilterCollectionConstants extends CIM_OwningCollectionElementConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationServiceOfFilterCollection";
    
    // Constants for the OwnedReference
    public static final String CCN_OWNEDELEMENT = "CIM_FilterCollection";
    
    // Constants for the OwningElement
    public static final String CCN_OWNINGELEMENT = "SELSARIO_IndicationService";
    
    // Constants for the propery names of the OwnedElement and OwningElement 
    public static final String CPN_OWNINGELEMENT = "OwningElement";
    public static final String CPN_OWNEDELEMENT = "OwnedElement";
}
