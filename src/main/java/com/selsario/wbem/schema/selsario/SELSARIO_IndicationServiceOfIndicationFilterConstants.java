package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

/**
 * The affected end is CIM_IndicationFilter, while the configuration-service association uses
 * SELSARIO_IndicationFilter. Pick the constant of the association being built.
 */
public class SELSARIO_IndicationServiceOfIndicationFilterConstants extends CIM_ServiceAffectsElementConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationServiceOfIndicationFilter";
    
    // Constants for the AffectedReference
    public static final String CCN_AFFECTEDELEMENT = "CIM_IndicationFilter";
    
    // Constants for the AffectingElement
    public static final String CCN_AFFECTINGELEMENT = "SELSARIO_IndicationService";
    
    // Constants for the propery names of the AffectedElement and AffectingElement 
    public static final String CPN_AFFECTINGELEMENT = "AffectingElement";
    public static final String CPN_AFFECTEDELEMENT = "AffectedElement";
}
