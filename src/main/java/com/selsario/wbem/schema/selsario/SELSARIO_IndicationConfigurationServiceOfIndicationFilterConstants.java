package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

/**
 * This has the same shape as the filter-collection association, but the affected end is
 * SELSARIO_IndicationFilter. The affecting end is SELSARIO_IndicationConfigurationService in both.
 */
public class SELSARIO_IndicationConfigurationServiceOfIndicationFilterConstants extends CIM_ServiceAffectsElementConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationConfigurationServiceOfIndicationFilter";
    
    // Constants for the AffectedReference
    public static final String CCN_AFFECTEDELEMENT = "SELSARIO_IndicationFilter";
    
    // Constants for the AffectingElement
    public static final String CCN_AFFECTINGELEMENT = "SELSARIO_IndicationConfigurationService";
    
    // Constants for the propery names of the AffectedElement and AffectingElement 
    public static final String CPN_AFFECTINGELEMENT = "AffectingElement";
    public static final String CPN_AFFECTEDELEMENT = "AffectedElement";
}
