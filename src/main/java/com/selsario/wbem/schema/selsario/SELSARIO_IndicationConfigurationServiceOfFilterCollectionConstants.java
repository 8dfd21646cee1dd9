package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

/**
 * CCN_ constants name the class at each end of this association and CPN_ constants name the
 * reference properties. The affected end is CIM_FilterCollection, not a SELSARIO_ class.
 */
public class SELSARIO_IndicationConfigurationServiceOfFilterCollectionConstants extends CIM_ServiceAffectsElementConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationConfigurationServiceOfFilterCollection";
    
    // Constants for the AffectedReference
    public static final String CCN_AFFECTEDELEMENT = "CIM_FilterCollection";
    
    // Constants for the AffectingElement
    public static final String CCN_AFFECTINGELEMENT = "SELSARIO_IndicationConfigurationService";
    
    // Constants for the propery names of the AffectedElement and AffectingElement 
    public static final String CPN_AFFECTINGELEMENT = "AffectingElement";
    public static final String CPN_AFFECTEDELEMENT = "AffectedElement";
}
