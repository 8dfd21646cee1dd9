package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_IndicationSubscriptionConstants;

/**
 * The Filter end is SELSARIO_IndicationFilter but the Handler end is CIM_ListenerDestination. CPN_
 * values name the reference properties and CCN_ values name the referenced classes.
 */
public class SELSARIO_IndicationSubscriptionConstants extends CIM_IndicationSubscriptionConstants
{
    // Constants for the class name
    public static final String CCN_NAME = "SELSARIO_IndicationSubscription";
    
    // Constants for the Handler reference class
    public static final String CCN_HANDLER = "CIM_ListenerDestination";
    
    // Constants for the Filter reference class
    public static final String CCN_FILTER = "SELSARIO_IndicationFilter";
    
    // Constants for the Filter property
    public static final String CPN_FILTER = "Filter";
    
    // Constants for the Handler property
    public static final String CPN_HANDLER = "Handler";
    
    // InstanceID property
    public static final String CPN_INSTANCEID = "InstanceID";
}
