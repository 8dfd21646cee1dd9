package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_ServiceAffectsElementConstants;

/**
 * Links SELSARIO_IndicationService to CIM_ListenerDestination. The same destination class is the
 * Handler end in SELSARIO_IndicationSubscriptionConstants.
 */
public class SELSARIO_IndicationServiceOfListenerDestinationConstants extends CIM_ServiceAffectsElementConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationServiceOfListenerDestination";
    
    // Constants for the AffectedReference
    public static final String CCN_AFFECTEDELEMENT = "CIM_ListenerDestination";
    
    // Constants for the AffectingElement
    public static final String CCN_AFFECTINGELEMENT = "SELSARIO_IndicationService";
    
    // Constants for the propery names of the AffectedElement and AffectingElement 
    public static final String CPN_AFFECTINGELEMENT = "AffectingElement";
    public static final String CPN_AFFECTEDELEMENT = "AffectedElement";
}
