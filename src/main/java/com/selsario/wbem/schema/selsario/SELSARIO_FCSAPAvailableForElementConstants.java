package com.selsario.wbem.schema.selsario;

import com.selsario.wbem.schema.cim.CIM_SAPAvailableForElementConstants;

/**
 * This relationship exposes the set of ProtocolEndpoints (Fibre Channel Port endpoints) available
 * for use by each Protocol Controller.
 * 
 */
public class SELSARIO_FCSAPAvailableForElementConstants extends CIM_SAPAvailableForElementConstants {

    public static final String CCN_NAME = "SELSARIO_FCSAPAvailableForElement";
    /**
     * The controller is a literal, while the endpoint comes from its constants class, so keep this
     * one matched to the controller class name by hand.
     */
    public static final String CCN_MANAGEDELEMENT = "SELSARIO_SCSIProtocolController";
    public static final String CCN_AVAILABLESAP = SELSARIO_FCProtocolEndpointConstants.CCN_NAME;

    public static final String CPN_AVAILABLESAP = "AvailableSAP";
    public static final String CPN_MANAGEDELEMENT = "ManagedElement";

}
